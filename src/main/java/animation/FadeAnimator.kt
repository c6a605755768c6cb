/*
 * Sets the view fully transparent, then animates its alpha up to 1 with an ObjectAnimator over the
 * set duration (300 ms unless setDuration changes it).
 */
package animation

import android.animation.ObjectAnimator
import android.view.View

/**
 * Fades a view in from transparent to opaque.
 */
class FadeAnimator(private val view: View) {
    private var duration = 300L

    fun setDuration(value: Long) {
        duration = value
    }

    fun start() {
        view.alpha = 0f
        val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f)
        animator.duration = duration
        animator.start()
    }
}
