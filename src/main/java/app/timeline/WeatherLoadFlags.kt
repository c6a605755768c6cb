/*
 * Records which parts of a location's weather changed (all, current or forecast) so that they can
 * be reported together.
 */
package app.timeline

/**
 * Weather load flags
 */
class WeatherLoadFlags {
    var all = false

    private var current = false

    var forecast = false

    fun setCurrent(value: Boolean) {
        current = value
    }

    override fun toString(): String {
        return "all=" + all + "\n"
            .plus("current=").plus(current).plus("\n")
            .plus("forecast=").plus(forecast).toString()
    }
}
