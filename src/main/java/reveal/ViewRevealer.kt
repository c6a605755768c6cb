package reveal

import android.view.View
import android.view.ViewAnimationUtils
import kotlin.math.hypot

/** Shows a view with a circular reveal from its centre (a plain fade-less show before it is laid out). */
class ViewRevealer(private val view: View) {
    fun reveal(durationMs: Long = 400L) {
        if (!view.isAttachedToWindow || view.width == 0 || view.height == 0) {
            view.visibility = View.VISIBLE
            return
        }
        val cx = view.width / 2
        val cy = view.height / 2
        val radius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, radius)
        animator.duration = durationMs
        view.visibility = View.VISIBLE
        animator.start()
    }
}
