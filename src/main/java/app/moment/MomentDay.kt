/*
 * Works out the facts for the day of a MomentModel's moment at its location: sun and moon rise and
 * set times, daylight, the forecast temperature range and the season id. Values are cached lazily
 * and dropped together by reset(), which validate() runs once per invalidation. While enabled,
 * location change events and the MidnightTicker's day change call invalidate(). invalidate() marks
 * the model's delta, and the model's validation pass then calls validate(). When reset() finds a
 * new local day it dispatches onChange.
 */
package app.moment

import app.config2.ErrorReporter
import app.config2.Log2
import app.data2.FloatEntity
import app.datetime.MidnightTicker
import app.datetime.TimeUtils
import app.datetime.TimedValue
import app.math.HexUtil
import app.timeline.MinMaxTracker
import astro.RiseSetTimes
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import weather.ForecastInterval

class MomentDay(private val momentModel: MomentModel) {
    private var dayController: MidnightTicker? = null

    /**
     * Local start of the represented day in milliseconds. It is set from the moment's day start on
     * the first enable and in reset(), and dispose() zeroes it.
     */
    private var gmt = 0L

    /**
     * Rebuilt from gmt on the first read after rangeValid is cleared. A null result is also kept
     * until the next reset().
     */
    private var temperatureRange: MinMaxTracker? = null
        get() {
            if (!this.rangeValid) {
                this.rangeValid = true
                field = this.buildTemperatureRange(this.gmt)
            }
            return field
        }

    private var rangeValid = false

    /**
     * Checked first by getSeasonId(). A different reference invalidates the day, so the change
     * reaches the model's delta.
     */
    var seasonOverride: String? = null
        set(value) {
            if (field === value) return
            field = value
            invalidate()
        }

    /**
     * Result of findSeasonId() for the current gmt; reset() clears it.
     */
    private var cachedSeasonId: String? = null

    var sunRiseSet: RiseSetTimes? = null
        get() {
            val info = location2.getCurrentInfo()
            // Like humanDark and moonRiseSet, this returns null when no location info exists.
            if (info == null) return null
            if (field == null) {
                // gmt is the local day start, so it is shifted by the location's offset to GMT
                // before the calculation.
                val gmt = TimeUtils.gmtFromLocal(this.gmt, info.getTimeOffsetHours())
                field = RiseSetTimes(info.getGeoInfo(), gmt, info.getTimeOffsetHours(), "sunRiseSet")
            }
            return field
        }
        private set

    /**
     * The sun neither rises nor sets this day and is up (polar day).
     */
    val isPolarDay: Boolean
        get() {
            // A rise and set time of 0 each stand for none. When both are missing, the sun being
            // above the horizon now tells polar day from polar night.
            val times = sunRiseSet ?: return false
            return times.riseTime == 0L && times.setTime == 0L && !momentModel.astro.isBelowHorizon()
        }

    var humanDark: RiseSetTimes? = null
        get() {
            val info = location2.getCurrentInfo()
            if (info == null) return null
            if (field == null) {
                val gmt = TimeUtils.gmtFromLocal(this.gmt, info.getTimeOffsetHours())
                field = RiseSetTimes(info.getGeoInfo(), gmt, info.getTimeOffsetHours(), "humanDark")
            }
            return field
        }
        private set

    private var moonRiseSet: RiseSetTimes? = null
        private get() {
            val info = location2.getCurrentInfo()
            if (info == null) return null
            if (field == null) {
                field = RiseSetTimes(info.getGeoInfo(), this.gmt, info.getTimeOffsetHours(), "moonRiseSet")
            }
            return field
        }

    /**
     * Sun altitude from updateAstro(). NaN means it has not been computed for this day, and
     * isDaylight() uses that as its recompute trigger.
     */
    private var cachedValue = Double.NaN

    private var cachedDaylight = false

    var seasonIndex = 0
        private set

    private var disposed = false

    private var validated = false

    var enabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // The field starts false, so the first effective change is always to true. That change
            // creates the ticker and takes the initial gmt from the moment's day start.
            var c = this.dayController
            if (c == null) {
                c = MidnightTicker(momentModel.moment)
                this.gmt = momentModel.moment.getDayStart()
                this.dayController = c
            }
            // dispose() sets false here, which removes both listeners before the ticker itself is
            // disposed.
            if (!value) {
                momentModel.location.changeEvent.remove3(this.deltaListener)
                c.dayChanged.remove3(this.changeListener)
                return
            }
            momentModel.location.changeEvent.add2(this.deltaListener)
            c.dayChanged.add2(this.changeListener)
            // The location may have changed while disabled: work the day out again.
            invalidate()
        }

    /**
     * reset() dispatches this with null, only when the local day has moved.
     */
    val onChange = EventDispatcher<Event>()

    /**
     * Both listeners only invalidate; the real work waits for the next validate().
     */
    private val deltaListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            this@MomentDay.invalidate()
        }
    }

    private val changeListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            this@MomentDay.invalidate()
        }
    }

    private val location2
        get() = momentModel.location

    private val moment: Moment
        get() = momentModel.moment

    /**
     * Returns NaN unless the current weather record is usable and the current local time has the
     * same day number as time. In findSeasonId a NaN neither forces winter (NaN > 0 is false) nor
     * counts as bare ground (NaN == 0 is false).
     */
    private fun currentSnowAt(time: Long): Float {
        val gmt = TimeUtils.offsetMillis(this.location2.requireCurrentInfo().getTimeOffsetHours())
        val weatherCache = this.location2.updater.weatherCache
        return if (
            !weatherCache.isRecordUsable ||
            TimeUtils.dayNumber(gmt) != TimeUtils.dayNumber(time)
        ) {
            Float.NaN
        } else {
            weatherCache.weatherSource.conditions.snow.value
        }
    }

    /**
     * Interpolates linearly between this interval's temperature and the next one's; the last
     * interval returns its own value. Example: start 12:00 at 9°, next start 15:00 at 12°, time
     * 13:00 gives part 1/3 and 10°. A time outside the interval is reported and clamped to the
     * nearer end.
     */
    private fun findForecastTemperatureAt(
        time: Long,
        interval: ForecastInterval?
    ): Float {
        if (interval == null) {
            return Float.NaN
        }
        val next = interval.next
        if (next == null) {
            return interval.weather.temperature.value
        }
        val start = interval.getStartTime()
        val end = next.getStartTime()
        var part = (time - start).toFloat() / (end - start).toFloat()
        if (part < 0.0f) {
            ErrorReporter.report(
                IllegalStateException("findForecastTemperatureAt() gmt < gmtStart")
            )
            part = 0.0f
        } else if (part > 1.0f) {
            ErrorReporter.report(
                IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd")
            )
            part = 1.0f
        }
        return this.interpolate(interval.weather.temperature, next.weather.temperature, part)
    }

    private fun findSeasonId(time: Long): String {
        val location = this.momentModel.location
        val range = this.temperatureRange
        val info = location.getCurrentInfo() ?: return DEFAULT_SEASON
        // A season override (the home's, or the current info's), when present, takes precedence
        // over every season rule below.
        val displayName = location.displayName
        if (displayName != null) {
            return displayName
        }
        // The season rules come from the info's server type; an empty season list is logged and
        // falls back to DEFAULT_SEASON rather than indexing into it.
        val serverType = checkNotNull(info.getServerType())
        val seasons = serverType.seasons
        if (seasons.size == 0) {
            Log2.exception(RuntimeException("seq.size()=0, seasonMap=$serverType"))
            return DEFAULT_SEASON
        }
        val seasonIndex = serverType.getSeasonIndex(time)
        var seasonId = seasons[seasonIndex].seasonId
        val currentSnow = this.currentSnowAt(time)
        // Snow on the ground forces winter before any calendar or range checks run.
        if (currentSnow > 0.0f) {
            return "winter"
        }
        if (seasonId == "winter") {
            // Winter by calendar is swapped for the nearest non-winter season when the ground has
            // no snow (exactly zero) or the day's forecast maximum reaches 5 degrees.
            if (currentSnow == 0.0f || (range != null && checkNotNull(range.max).number >= 5.0f)) {
                val nearestSeason = checkNotNull(serverType.getNearestSeason(seasonIndex, time))
                return if (nearestSeason.seasonId == "winter") {
                    "naked"
                } else {
                    nearestSeason.seasonId
                }
            }
        }
        // Cold-day rule, applied only when the snow and winter-swap checks above did not return.
        // The day is winter when the forecast maximum is at most -5, or when the maximum is at
        // most -2 or the minimum is below -5 and frost occurs that day. Example: max -3 and min -4
        // with frost give winter; the same range without frost keeps the calendar season.
        if (range != null && (checkNotNull(range.max).number <= -5.0f ||
            ((checkNotNull(range.max).number <= -2.0f || checkNotNull(range.min).number < -5.0f) &&
                hasFrostInDay()))
        ) {
            return "winter"
        }
        return seasonId
    }

    /**
     * Current conditions count only when this day is today. Otherwise the scan covers forecast
     * intervals from the one holding the day start up to, but not including, the one holding the
     * time 24 hours later. If either end lies outside the forecast, the answer is false.
     */
    private fun hasFrostInDay(): Boolean {
        val info = this.location2.requireCurrentInfo()
        val timeOffsetHours = info.getTimeOffsetHours()
        val forecastWeather = this.location2.updater.forecastCache
        if (TimeUtils.dayDiff(TimeUtils.offsetMillis(timeOffsetHours), this.gmt) == 0L) {
            val weatherCache = this.location2.updater.weatherCache
            if (weatherCache.isRecordUsable &&
                weatherCache.weatherSource.conditions.hasFrost()
            ) {
                return true
            }
        }
        val gmt = TimeUtils.gmtFromLocal(this.gmt, timeOffsetHours)
        var indexAt = forecastWeather.getIndexAt(gmt)
        val indexAt2 = forecastWeather.getIndexAt(gmt + TimeUtils.DAY_MS)
        if (indexAt == -1 || indexAt2 == -1) {
            return false
        }
        val intervals = forecastWeather.intervals
        if (indexAt < indexAt2) {
            do {
                val itemIndex = indexAt
                indexAt += 1
                if (intervals[itemIndex].weather.conditions.hasFrost()) {
                    return true
                }
            } while (indexAt < indexAt2)
        }
        return false
    }

    private fun buildTemperatureRange(time: Long): MinMaxTracker? {
        var startTime: Long
        val range: MinMaxTracker?

        if (time == 0L) {
            throw IllegalStateException("date is NaN")
        }
        val info = this.location2.getCurrentInfo()
        if (info == null) {
            Log2.warning(
                "MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" +
                this.location2.getResolvedId()
            )
            return null
        }
        val timeOffsetHours = info.getTimeOffsetHours()
        val gmtNow = TimeUtils.nowGmt()
        val forecastWeather = this.location2.updater.forecastCache
        val intervals = forecastWeather.intervals
        // For today, the range starts at the interval after the one covering now, so intervals
        // already past are left out. Any other day starts at its local midnight converted to GMT.
        if (TimeUtils.dayDiff(TimeUtils.offsetMillis(timeOffsetHours), time) == 0L && intervals.isNotEmpty()) {
            // A -1 from getIndexAt becomes 0 here, which is the first interval.
            val indexAt = forecastWeather.getIndexAt(gmtNow) + 1
            if (indexAt >= intervals.size) {
                Log2.warning(
                    "indexStart is out of bounds, indexStart=$indexAt, forecastIntervals.size()=${intervals.size}, gmtNow=$gmtNow"
                )
                return null
            }
            startTime = intervals[indexAt].getStartTime()
        } else {
            startTime = TimeUtils.gmtFromLocal(TimeUtils.startOfDayGmt(time, 0.0f), timeOffsetHours)
        }
        // The forecast range is built only when the start, shifted to local time, is no later than
        // the end of the day. The end is hour 23.983334, that is 23:59, of the local day,
        // converted to GMT.
        if (startTime + (TimeUtils.HOUR_MS * timeOffsetHours).toLong() <= TimeUtils.DAY_MS + time) {
            val gmt = TimeUtils.gmtFromLocal(
                TimeUtils.startOfDayGmt(time, 23.983334f),
                timeOffsetHours
            )
            range = this.findTemperatureRange(startTime, gmt)
            range?.adjustOffset(timeOffsetHours)
        } else {
            range = null
        }
        // A usable current-weather reading taken on this local day is added as a sample. Without a
        // forecast range, that reading alone forms the range, as both minimum and maximum.
        val weatherCache = this.location2.updater.weatherCache
        if (weatherCache.isRecordUsable) {
            var currentWeatherGmt = weatherCache.weatherSource.updateTime.value
            if (TimeUtils.isNaNTime(currentWeatherGmt)) {
                throw IllegalStateException("currentWeatherGmt is NaN")
            }
            currentWeatherGmt = TimeUtils.shiftGmt(currentWeatherGmt, timeOffsetHours)
            if (TimeUtils.dayDiff(currentWeatherGmt, time) == 0L) {
                val value = weatherCache.weatherSource.temperature.value
                if (range == null) {
                    val temperatureValue = TimedValue(currentWeatherGmt, value)
                    return MinMaxTracker(temperatureValue, temperatureValue)
                }
                range.addSample(currentWeatherGmt, value)
            }
        }
        return range
    }

    /**
     * Drops every per-day cache before checking location info, so even an early return leaves the
     * getters to rebuild on their next read.
     */
    private fun reset() {
        this.rangeValid = false
        this.cachedSeasonId = null
        this.sunRiseSet = null
        this.humanDark = null
        this.moonRiseSet = null
        this.cachedValue = Double.NaN
        if (this.momentModel.location.getCurrentInfo() == null) {
            return
        }
        val startOfDay = this.moment.getDayStart()
        var dayChanged = false
        if (TimeUtils.dayDiff(this.gmt, startOfDay) != 0L) {
            this.gmt = startOfDay
            dayChanged = true
        }
        if (TimeUtils.isNaNTime(startOfDay)) {
            ErrorReporter.log("moment", this.moment.toString())
            ErrorReporter.report(IllegalStateException("moment.date is NaN"))
        } else {
            // A NaN day start is reported and leaves the previous seasonIndex in place.
            this.seasonIndex = TimeUtils.seasonIndexOf(startOfDay)
        }
        // onChange fires only when the local day changed, not on every reset.
        if (!dayChanged) {
            return
        }
        this.onChange.dispatch(null)
    }

    /**
     * Runs the location's shared sun/moon computer for this day and caches the altitude, with
     * daylight meaning elevation above zero. Without location info nothing is cached, so
     * cachedValue stays NaN and isDaylight() retries on its next call while returning the previous
     * flag.
     */
    private fun updateAstro() {
        val info = this.location2.getCurrentInfo() ?: return
        val gmt = TimeUtils.gmtFromLocal(TimeUtils.dayNumber(this.gmt), info.getTimeOffsetHours())
        val calc = this.location2.sunMoonStateComputer
        calc.setTime(gmt)
        val result = calc.calculate(info.getGeoInfo())
        this.cachedValue = result.altitude
        this.cachedDaylight = result.elevation > 0
    }

    /**
     * NaN at either end gives NaN; f 0 gives a and f 1 gives b.
     */
    private fun interpolate(
        a: FloatEntity,
        b: FloatEntity,
        f: Float
    ): Float {
        val aValue = a.value
        val bValue = b.value
        return if (aValue.isNaN() || bValue.isNaN()) {
            Float.NaN
        } else {
            aValue + f * (bValue - aValue)
        }
    }

    /**
     * Runs reset() once; later calls do nothing until invalidate() clears the flag.
     */
    fun validate() {
        if (this.validated) return
        this.reset()
        this.validated = true
    }

    fun dispose() {
        this.disposed = true
        this.enabled = false
        this.dayController?.dispose()
        this.gmt = 0L
    }

    /**
     * Samples temperatures between gmtStart and gmtEnd: interpolated values at both ends when the
     * forecast covers them, plus each interval start in between. A missing start begins at
     * interval 0, a missing end runs to the last interval, and both missing give null. Example:
     * intervals at 0, 3, 6 and 9 h with start 1 h and end 7 h give samples at 1, 3, 6 and 7 h.
     */
    fun findTemperatureRange(gmtStart: Long, gmtEnd: Long): MinMaxTracker? {
        var startIndex = 0
        val range = MinMaxTracker(null, null)
        val forecastWeather = this.location2.updater.forecastCache
        val intervals = forecastWeather.intervals
        val indexStart = forecastWeather.getIndexAt(gmtStart)
        val indexEnd = forecastWeather.getIndexAt(gmtEnd)
        if (indexStart == -1 && indexEnd == -1) {
            return null
        }
        if (indexStart == -1) {
            startIndex = 0
        } else {
            range.addSample(
                gmtStart,
                this.findForecastTemperatureAt(gmtStart, intervals[indexStart])
            )
            startIndex = indexStart + 1
            // When the start falls in the last interval nothing follows it, so only the start
            // sample is returned.
            if (startIndex == intervals.size) {
                return range
            }
        }
        val endIndex = if (indexEnd == -1) {
            intervals.size - 1
        } else {
            range.addSample(
                gmtEnd,
                this.findForecastTemperatureAt(gmtEnd, intervals[indexEnd])
            )
            indexEnd
        }
        if (startIndex <= endIndex) {
            var index = startIndex
            while (true) {
                val interval = intervals[index]
                val value = interval.weather.temperature.value
                range.addSample(interval.getStartTime(), value)
                if (index == endIndex) {
                    break
                }
                index += 1
            }
        }
        // No sample set a minimum or maximum, so null is returned instead of a half-empty range.
        if (range.min == null || range.max == null) {
            Log2.warning("range.min or range.max is null, range=$range")
            return null
        }
        return range
    }

    /**
     * Needs location info and checks the rule against this day's local start.
     */
    fun hasForecastFlag(flag: Int): Boolean {
        val info = checkNotNull(this.momentModel.location.getCurrentInfo())
        return info.matchesRule(this.gmt, flag)
    }

    fun isDaylight(): Boolean {
        if (this.cachedValue.isNaN()) {
            this.updateAstro()
        }
        return this.cachedDaylight
    }

    fun getGmt(): Long = this.gmt

    /**
     * Sunrise to sunset of this day in local hours from the day start; a day without sunrise or
     * sunset is open at that end (0 or 24).
     */
    fun getDaylightInterval(): DaylightInterval {
        val riseSet = checkNotNull(sunRiseSet)
        val rise = riseSet.getRiseTime()
        val set = riseSet.getSetTime()
        // Hours from the local day start at 3600000 ms per hour; for example, a rise 6.5 hours
        // after gmt gives a start of 6.5.
        val start = if (rise == 0L) 0.0 else (rise - this.gmt) / 3600000.0
        val end = if (set == 0L) 24.0 else (set - this.gmt) / 3600000.0
        return DaylightInterval(start, end)
    }

    fun isSpecialSeason(): Boolean = this.seasonIndex == 6 || this.seasonIndex == 0

    /**
     * True on a day off (Saturday or Sunday at the location), when people keep later hours.
     */
    fun isHoliday(): Boolean = momentModel.getMoment().isDayOff()

    /**
     * Brings the day up to date with the moment (the same as validate()).
     */
    fun update() {
        validate()
    }

    /**
     * Only a validated day reacts, so many events between two validations mark the delta once. It
     * clears the moment's day start, which reset() reads next. Setting `day` on the delta
     * schedules the model's validation pass.
     */
    fun invalidate() {
        if (!this.validated) return
        this.validated = false
        this.moment.clearDayStart()
        this.momentModel.getDeltaForUpdate().day = true
    }

    /**
     * Lookup order is the override, then the cached id, then findSeasonId() for gmt, whose result
     * is cached until reset(). A NaN gmt logs the enabled and disposed flags and throws.
     */
    fun getSeasonId(): String {
        var seasonId = this.seasonOverride
        if (seasonId != null) {
            return seasonId
        }
        seasonId = this.cachedSeasonId
        if (seasonId != null) {
            return seasonId
        }
        if (TimeUtils.isNaNTime(this.gmt)) {
            ErrorReporter.logFlag("isEnabled", this.enabled)
            ErrorReporter.logFlag("isDisposed", this.disposed)
            throw IllegalStateException("date is NaN")
        }
        val resolved = findSeasonId(this.gmt)
        this.cachedSeasonId = resolved
        return resolved
    }

    /**
     * Calling getSeasonId() here can compute and cache the season as a side effect.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("temperature range  ")
        builder.append(this.temperatureRange)
        builder.append("\n")
        builder.append("seasonId=")
        builder.append(this.getSeasonId())
        builder.append("\n")
        builder.append("Sun...\n")
        builder.append(HexUtil.indent(this.sunRiseSet.toString()))
        if (this.moonRiseSet != null) {
            builder.append("\n")
            builder.append("Moon...\n")
            builder.append(HexUtil.indent(this.moonRiseSet.toString()))
        }
        return builder.toString()
    }

    companion object {
        private const val DEFAULT_SEASON = "summer"
    }
}
