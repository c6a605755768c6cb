package animation

/**
 * Leaves onAnimationEnd abstract, so every subclass must implement at least the end callback.
 */
abstract class AnimatorListenerAdapter2: Animator2.AnimatorListener {
    /**
     * {@inheritDoc}
     *
     *
     * This default implementation does nothing.
     */
    override fun onAnimationCancel(animation: Animator2) {}

    /**
     * {@inheritDoc}
     *
     *
     * This default implementation does nothing.
     */
    override fun onAnimationRepeat(animation: Animator2) {}

    /**
     * {@inheritDoc}
     *
     *
     * This default implementation does nothing.
     */
    override fun onAnimationStart(animation: Animator2) {}
}
