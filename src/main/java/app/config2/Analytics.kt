package app.config2

/**
 * Usage analytics: events with their parameters and user properties. They are written to the
 * debug log and handed to the [tracker] that the app installs (the analytics service); with no
 * tracker they go nowhere else.
 */
object Analytics {
    /** The analytics service; null until the app sets one. */
    @JvmStatic
    @Volatile
    var tracker: AnalyticsTracker? = null

    val instance: Analytics
        get() = this

    private fun toStringMap(params: Map<*, *>?): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        if (params == null) return result
        for ((k, v) in params) {
            if (k == null) continue
            result[k.toString()] = v?.toString() ?: ""
        }
        return result
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<*, *>? = null) {
        val map = toStringMap(params)
        Log2.debug("Analytics", "$name $map")
        tracker?.logEvent2(name, map)
    }

    @JvmStatic
    fun trackEvent(name: String, params: Map<*, *>?) = logEvent(name, params)

    @JvmStatic
    fun track(name: String, params: Map<*, *>?) = logEvent(name, params)

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        Log2.debug("Analytics", "property $name=$value")
        tracker?.setUserProperty2(name, value ?: "")
    }

    @JvmStatic
    fun setProperty(name: String, value: String?) = setUserProperty(name, value)
}
