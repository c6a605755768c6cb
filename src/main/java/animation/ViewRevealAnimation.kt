/*
 * Measures the view at its parent's width, or unconstrained when the parent has no width yet. It
 * then sets the view's height to 0, makes it visible, and animates the layout height from 0 to the
 * measured height. onStart is dispatched just before the animator starts and onFinish at its end.
 */
package animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import rs.lib.mp.event.Signal

/**
 * Reveals a hidden (GONE) view by growing its height from 0 to its measured height.
 */
class ViewRevealAnimation(private val view: View) {
    @JvmField
    val onStart = Signal<Any?>()

    @JvmField
    val onFinish = Signal<Any?>()

    var duration = 250L

    fun start() {
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0) {
            View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val target = view.measuredHeight
        view.layoutParams.height = 0
        view.visibility = View.VISIBLE
        val animator = ValueAnimator.ofInt(0, target)
        animator.duration = duration
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // At the end the height goes back to WRAP_CONTENT, so later content changes resize
                // the view instead of leaving it at the measured pixel height.
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
                onFinish.dispatch(null)
            }
        })
        onStart.dispatch(null)
        animator.start()
    }
}
