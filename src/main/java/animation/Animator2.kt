package animation

import java.util.ArrayList

/**
 * This class provides a simplified version of [Animator] to be used.
 */
abstract class Animator2 {

    /**
     * Set to true by end() and back to false by start(); subclasses overriding either must call
     * super to keep it in step.
     */
    var ended = false

    interface AnimatorListener {
        /**
         * Notifies the start of the animation.
         *
         * @param animation The started animation.
         */
        fun onAnimationStart(animation: Animator2)

        /**
         * Notifies the end of the animation.
         *
         * @param animation The animation which reached its end.
         */
        fun onAnimationEnd(animation: Animator2)

        /**
         * Notifies the cancellation of the animation.
         *
         * @param animation The animation which was canceled.
         */
        fun onAnimationCancel(animation: Animator2)

        /**
         * Notifies the repetition of the animation.
         *
         * @param animation The animation which was repeated.
         */
        fun onAnimationRepeat(animation: Animator2)
    }

    /**
     * Null until the first listener is added, and reset to null once the last one is removed, so
     * callers must treat null as "no listeners".
     */
    var listeners: ArrayList<AnimatorListener>? = null

    /**
     * Adds a listener to the set of listeners that are sent events through the life of an
     * animation, such as start, repeat, and end.
     *
     * @param listener the listener to be added to the current set of listeners for this animation.
     */
    fun addListener(listener: AnimatorListener) {
        // Copied to a local so the smart cast to non-null holds after the lazy creation below.
        var list = listeners
        if (list == null) {
            list = ArrayList()
            listeners = list
        }
        // Duplicates are not filtered; adding the same listener twice stores it twice.
        list.add(listener)
    }

    open fun end() {
        ended = true
    }

    fun removeAllListeners() {
        listeners?.clear()
        listeners = null
    }

    fun removeListener(listener: AnimatorListener) {
        if (listeners == null) {
            return
        }
        listeners?.remove(listener)
        // Dropping the empty list keeps the invariant that a non-null list always holds at least
        // one listener.
        if (listeners!!.size == 0) {
            listeners = null
        }
    }

    open fun start() {
        ended = false
    }
}
