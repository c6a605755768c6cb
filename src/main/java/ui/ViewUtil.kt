package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

/**
 * Small view helpers for screens written in Java and Kotlin.
 */
object ViewUtil {
    @JvmStatic
    fun setVisibleOrGone(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setVisibleOrInvisible(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /**
     * Runs action once, after the view's next layout pass (at once when the view is already laid
     * out and no layout is pending).
     */
    @JvmStatic
    fun runAfterLayout(view: View, action: () -> Unit) {
        if (view.isLaidOut && !view.isLayoutRequested) {
            action()
            return
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                action()
            }
        })
    }
}
