/*
 * Holds the change flags gathered on the thread controller between two dispatches.
 * LocationController creates it lazily, sets flags on it, then passes the whole object to
 * changeEvent listeners as the event value.
 */
package app.location

import app.timeline.WeatherLoadFlags

class PendingUpdates {
    @JvmField
    var allChanged = false

    @JvmField
    var switchedChanged = false

    @JvmField
    var infoChanged = false

    @JvmField
    var homeChanged = false

    @JvmField
    var weatherChanged: WeatherLoadFlags? = null

    override fun toString(): String {
        var result = "all=" + allChanged
        result += "\ninfo=$infoChanged"
        result += "\nweather=$weatherChanged"
        result += "\nhome=$homeChanged"
        result += "\nswitched=$switchedChanged"
        return result
    }
}
