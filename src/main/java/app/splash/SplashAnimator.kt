package app.splash

import android.view.View

/** Hides the editor's splash cover with a short fade. */
object SplashAnimator {
    private const val DURATION_MS = 300L

    @JvmStatic
    fun hide(view: View) {
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setDuration(DURATION_MS)
            .withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }
            .start()
    }
}
