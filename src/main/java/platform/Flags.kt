package platform

/**
 * Developer switches of the weather settings; off in a normal run.
 */
object Flags {
    @JvmField
    var debug = false

    /** Offer the alternative list of forecast providers. */
    @JvmField
    var useAltForecastProviders = false
}
