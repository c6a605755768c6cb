package rs.lib.mp.pixi

/**
 * Switches of the display engine.
 */
object PixiConfig {
    /**
     * Logs texture registration and loading.
     */
    @JvmField
    var debug = false
}
