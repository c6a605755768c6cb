package animation

/**
 * Shared animation settings.
 */
object AnimatorDefaults {
    /**
     * Ease in and out.
     */
    @JvmField
    val defaultInterpolator: Interpolator2 = DefaultInterpolator()
}
