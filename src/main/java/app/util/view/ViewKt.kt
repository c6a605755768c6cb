/*
 * Small View helpers for resolving theme values, reaching a LayoutInflater, switching visibility
 * and running code once after layout.
 */
@file:JvmName("ViewKt")

package app.util.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import resources.resolveColor
import resources.resolveDrawable

fun View.resolveColor(attr: Int): Int = context.resolveColor(attr)

fun View.resolveDrawable(attr: Int): Drawable = context.resolveDrawable(attr)

fun View.layoutInflater(): LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

val View.isVisible: Boolean get() = visibility == View.VISIBLE

fun View.runAfterLayout(task: () -> Unit) {
    // The listener removes itself after the first layout pass
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing the listener before calling task means a layout that task itself triggers
            // cannot run it a second time.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            task()
        }
    })
}

fun View.setVisibleOrGone(visible: Boolean) {
    // GONE frees the view's layout space; INVISIBLE, used below, keeps the space and only hides
    // the view.
    this.visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

val View.inflater: LayoutInflater get() = LayoutInflater.from(context)
