/*
 * Holds one forecast time span with its weather, a label, a priority, and an optional link to a
 * following interval. The start/end properties and the get/set methods all read and write the same
 * two private fields. The copy constructor copies the times, the next link and the weather
 * reference only, so label, priority, requestId and updateTime keep their defaults. toString adds
 * the next interval's describe output, one level deep, so intervals further down the chain are not
 * printed.
 */
package weather

import app.datetime.TimeUtils
import app.math.HexUtil

class ForecastInterval {

    @JvmField
    var label: String? = null

    @JvmField
    var priority: Long = 0
    private var startTime: Long = 0
    private var endTime: Long = 0
    @JvmField
    var next: ForecastInterval? = null
    var weather: CurrentWeather
        private set

    /**
     * The request ("forecast", "nowcasting") the interval was loaded for.
     */
    @JvmField
    var requestId: String? = null

    /**
     * Update time of the forecast the interval belongs to, GMT milliseconds.
     */
    @JvmField
    var updateTime: Long = 0

    var start: Long
        get() = startTime
        set(value) {
            startTime = value
        }

    var end: Long
        get() = endTime
        set(value) {
            endTime = value
        }

    constructor(source: ForecastInterval) {
        startTime = source.startTime
        endTime = source.endTime
        next = source.next
        // Assigns the same CurrentWeather object, so changes made through either interval are seen
        // by both.
        weather = source.weather
    }

    constructor() {
        weather = CurrentWeather()
    }

    fun getEndTime(): Long {
        return endTime
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
    }

    fun describe(): String {
        var out:String = "start=${TimeUtils.formatTime(startTime)}\n" +
                "end=${TimeUtils.formatTime(endTime)}\n" +
                "weather...\n" +
                HexUtil.indent(weather.toString())
        return out
    }

    override fun toString(): String {
        var out = describe()
        if (next != null) {
            // Calls describe rather than toString on next, so the output stops after one linked
            // interval.
            out = StringBuilder(out).append("\nnext...\n").append(HexUtil.indent(next!!.describe())).toString()
        }
        return out
    }
}
