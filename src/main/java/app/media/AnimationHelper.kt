/*
 * Animates a single view's visibility with a height collapse, a slide-in from above, and
 * resource-loaded fade-in and fade-out animations, reporting completion through onShown and
 * onHidden. The view is held weakly, so each public instance method returns without effect once
 * the view has been collected. show and hide set isAnimating before starting, and their listeners
 * act only while it is true. The static fadeOutView animates any view and sets it GONE at the end.
 */
package app.media

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.storage.ThemeIds
import app.config2.Log2
import rs.lib.mp.event.EventDispatcher
import java.lang.ref.WeakReference

class AnimationHelper(view: View) {
    private val container: WeakReference<View> = WeakReference(view)

    /**
     * Length of the slide in expand, in milliseconds; the fades use fadeDuration, and collapse
     * uses a fixed 200 ms.
     */
    var slideDuration: Long = 300
    private val clickBlockers: MutableList<WeakReference<View?>> = ArrayList()
    private var fadeDuration: Long = 200
    val onHidden = EventDispatcher<Any?>()
    val onShown = EventDispatcher<Any?>()

    var isAnimating: Boolean = false
        private set

    /**
     * Shrinks the view's layout height from its current value to 0 over 200 ms, writing each
     * animated value into its layout params; the end listener then hides the view and restores its
     * height.
     */
    fun collapseView() {
        var v = container.get()
        if (v == null) {
            return
        }
        var initialHeight = v.getHeight()

        val animator = ValueAnimator.ofInt(initialHeight, 0)

        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator: ValueAnimator? ->
            setAnimatedHeight(v, valueAnimator!!)
        })

        animator.addListener(CollapseEndListener(v, initialHeight, this))

        animator.setDuration(200)
        animator.start()
    }

    fun expand() {
        var v = container.get()
        if (v != null) {
            expandView(v)
        }
    }

    private fun expandView(v: View) {
        var height = v.getHeight()
        // A zero height, as for a view never laid out, leaves nothing to slide, so no animation
        // runs and onShown is not dispatched.
        if (height == 0) {
            Log2.logWarning("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", v)
            return
        }

        // Starts the view offset upward by its full height and moves it to its own position; for a
        // 120 px view the Y offset goes from -120 to 0 over slideDuration.
        var transAnim = TranslateAnimation(0f, 0f, -height.toFloat(), 0f)

        transAnim.setDuration(slideDuration)

        transAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onShown.dispatch(null)

            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        v.startAnimation(transAnim)
    }

    fun show() {
        var v = container.get()
        if (v == null) {
            return
        }
        // The animation is loaded by the resource id ThemeIds.titleAttr, and its duration is
        // replaced with fadeDuration.
        var a = AnimationUtils.loadAnimation(v.context, ThemeIds.titleAttr)
        a.duration = fadeDuration
        a.setInterpolator(LinearInterpolator())
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // onShown fires when the fade starts, not when it ends, and the view becomes
                // visible at that same moment.
                if (!this@AnimationHelper.isAnimating) {
                    return
                }
                v.visibility = View.VISIBLE
                onShown.dispatch(null)

            }

            override fun onAnimationEnd(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // Kept invisible until the animation starts, so the view does not appear at full opacity
        // before the fade.
        v.visibility = View.INVISIBLE
        isAnimating = true
        v.startAnimation(a)
    }

    fun hide() {
        var v = container.get()
        if (v == null) {
            return
        }
        var a = AnimationUtils.loadAnimation(v.context, ThemeIds.subtitleAttr)
        a.duration = fadeDuration
        a.setInterpolator(LinearInterpolator())
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The view becomes INVISIBLE and keeps its layout space, unlike collapse and
                // fadeOutView, which use GONE.
                if (!this@AnimationHelper.isAnimating) {
                    return
                }
                v.visibility = View.INVISIBLE
                onHidden.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        isAnimating = true
        v.startAnimation(a)
    }

    companion object {
        @JvmStatic
        fun fadeOutView(view: View) {
            var a = AnimationUtils.loadAnimation(view.context, ThemeIds.subtitleAttr)
            a.duration = 500
            a.setInterpolator(LinearInterpolator())
            a.setAnimationListener(HideOnEndListener(view))
            view.startAnimation(a)
        }

        private fun setAnimatedHeight(view: View, valueAnimator: ValueAnimator) {

            // The animator was built with ofInt, so its animated value is an Int.
            val newHeight = valueAnimator.animatedValue as Int
            val params = view.getLayoutParams()
            params.height = newHeight

            view.setLayoutParams(params)
        }

        // ============ Inner classes
        class HideOnEndListener(var view: View) : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {

                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }

        class CollapseEndListener(var view: View, var initialHeight: Int, var helper: AnimationHelper) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            public override fun onAnimationEnd(animation: Animator) {
                // Restoring initialHeight after the view goes GONE leaves it at full size for a
                // later show or expand instead of a zero height.
                view.visibility = View.GONE
                val params = view.getLayoutParams()

                params.height = initialHeight
                view.setLayoutParams(params)

                helper.onHidden.dispatch(null)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        }
    } // companion object
}
