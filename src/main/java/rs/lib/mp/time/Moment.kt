/*
 * Models a point in time that is either live, reading the current GMT on each access, or fixed at
 * a stored GMT. A time zone offset in hours turns that GMT into local time. Setters such as
 * setGmt, setLocalTimeMs, setLocalDay and the localRealHour setter leave live mode, and setLive
 * returns to it. Changes pass through two steps: invalidate clears the dirty flag, then
 * notifyChanged dispatches onChange once and sets the flag again. Setters that only invalidate
 * therefore need a later notifyChanged call before listeners hear anything. Day boundaries come
 * from TimeUtils helpers, and implausible GMT values are reported through ErrorReporter.
 */
package rs.lib.mp.time

import app.config2.Dispatcher
import app.config2.ErrorReporter
import core.log
import app.datetime.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The gmt argument is stored, but live starts true, so the moment reads the current time until a
 * setter fixes it.
 */
class Moment(gmt: Long = 0L) {

    companion object

    private var live = true
    /**
     * Starts true, so notifyChanged dispatches nothing until some change has called invalidate.
     */
    private var dirty = true
    private var gmt: Long = gmt
    private var dayStart = 0L
    /**
     * Last local time written by getLocalTime or setLocalDay; while dayPart is set, the timeZone
     * setter re-derives gmt from it.
     */
    private var localTimeCache = 0L
    /**
     * Dispatcher.now() value after which getDayStart recomputes dayStart; the initial 0 forces a
     * recompute on the first call.
     */
    private var nextDayCheck = 0f
    /**
     * When true on a fixed moment, changing timeZone shifts gmt so the local wall-clock time stays
     * put; each real change of this flag invalidates.
     */
    var localLock = false
        set(value) {
            if (field == value) return
            invalidate()
            field = value
        }
    /**
     * Set to "day" by setLocalDay and cleared by the setters that pick an exact time or go live.
     */
    @JvmField
    var dayPart: String? = null

    /**
     * Time zone part for this clock
     */
    var timeZone = 0f
        set(value) {
            if (value.isNaN()) {
                log("Moment.set-timeZone(), v=" + value)
                return
            }
            if (field == value) return
            clearDayStart()
            if (localLock && !live) {
                // Example: changing the zone from 2 to 3 adds (2 - 3) * 60 minutes, moving gmt
                // back one hour, so gmt plus zone gives the same local time as before.
                gmt += ((field - value) * 60 * TimeUtils.MINUTE_MS).toLong()
            }
            field = value

            if (dayPart != null) {
                // While a day part is chosen, gmt is recomputed from the cached local time under
                // the new zone, which also leaves live mode.
                setGmtFromLocal(localTimeCache)
            }
        }

    /**
     * Buses about any changes of the clock state, e.g. time change, live change etc.
     */
    @JvmField
    val onChange = EventDispatcher<Event>()

    /**
     * Uses getGmtMs, so a live moment yields the current local time.
     */
    val localTimeMs: Long get() = getGmtMs() + (timeZone * TimeUtils.HOUR_MS).toLong()

    /**
     * Float hour 0.000 - 24.000 in local time
     */
    var localRealHour:Float
        get() {
            // Milliseconds into the local day divided by 3.6e6 ms per hour; 13:30 local gives
            // 48600000 / 3.6e6 = 13.5.
            val hourLocalTime = getCurrentLocalTime() % TimeUtils.DAY_MS
            return hourLocalTime / 3.6E06f
        }
        set(value) {
            // A live moment is first pinned to now, so the new hour lands on today's local date.
            if (live) gmt = TimeUtils.currentGmt()
            val dayLocal = TimeUtils.gmtToLocal(gmt, timeZone)
            val currentDayStart = TimeUtils.startOfDay(dayLocal)
            // Example: 24.0 gives 24 * 3.6e6 ms, a full day, which the clamp below turns into
            // DAY_MS - 1, the last millisecond of the day.
            var localTime = Math.floor(value.toDouble() * 3.6E06).toLong()
            // keep the time inside the current day
            if (localTime >= TimeUtils.DAY_MS) localTime = TimeUtils.DAY_MS - 1
            val newGmt = TimeUtils.localToGmt(currentDayStart + localTime, timeZone)
            gmt = newGmt
            // values below one year are treated as invalid
            if (newGmt == 0L || newGmt < 31536000000L) {
                ErrorReporter.addLong("gmt", newGmt)
                ErrorReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
                return
            }
            live = false
            dayPart = null
            invalidate()
            notifyChanged()
        }

    /**
     * Picks 15:00 local on the given day and marks dayPart as "day". Repeating the same day on a
     * fixed moment is a no-op. It invalidates but does not notify, so callers follow with
     * notifyChanged.
     */
    fun setLocalDay(localDay: Long) {
        // 15:00 of the given local day
        val localTime = TimeUtils.dayStartOf(localDay) + 15 * TimeUtils.HOUR_MS
        if (live || dayPart != "day" || localTimeCache != localTime) {
            localTimeCache = localTime
            setGmtFromLocal(localTime)
            dayPart = "day"
            invalidate()
        }
    }

    /**
     * Makes getDayStart recompute on its next call.
     */
    fun clearDayStart() {
        invalidate()
        dayStart = 0
    }

    /**
     * Values under one day are reported but still applied. Unlike setGmt, this method notifies
     * listeners itself.
     */
    fun setLocalTimeMs(value: Long) {
        if (value < TimeUtils.DAY_MS) {
            ErrorReporter.addLong("localTimeMs", value)
            ErrorReporter.recordException(IllegalStateException("localTimeMs less than a day"))
        }
        setGmtFromLocal(value)
        dayPart = null
        notifyChanged()
    }

    fun setLocalTime(localTime: Long) {
        setLocalTimeMs(localTime)
    }

    /**
     * Derives local time from the stored gmt, ignoring live mode, and refreshes localTimeCache as
     * a side effect.
     */
    fun getLocalTime(): Long {
        localTimeCache = gmt + (timeZone * TimeUtils.HOUR_MS).toLong()
        return localTimeCache
    }

    /**
     * Clearing dirty arms notifyChanged to dispatch once; this method does not dispatch itself.
     */
    private fun invalidate() {
        dirty = false
    }


    init {
        this.gmt = gmt
    }

    /**
     * Always leaves live mode, even when gmt ends up unchanged; a zero result is reported and
     * processing continues.
     */
    private fun setGmtFromLocal(local: Long) {
        live = false
        val newGmt = TimeUtils.localToGmt(local, timeZone)
        if (newGmt == 0L) {
            ErrorReporter.recordException(IllegalStateException("gmt is NaN"))
        }

        if (gmt == newGmt) return
        gmt = newGmt
        invalidate()
    }

    /**
     * Returns true only when it dispatched, meaning an invalidate happened since the last
     * dispatch.
     */
    fun notifyChanged(): Boolean {
        if (dirty) return false
        dirty = true
        onChange.dispatch(null)
        return true
    }

    /**
     * Copies another moment's state and always notifies, since dirty is cleared just before
     * notifyChanged. Moments already equal as defined by equals are skipped, so their dayPart and
     * localLock are not copied.
     */
    fun assign(value: Moment?) {
        if (value == null) {
            log("Moment.assign(), moment missing")
            return
        }
        if (this == value) return
        val newGmt = value.gmt
        gmt = newGmt;
        // The plausibility check applies only to a fixed source; a live moment's getGmt reads the
        // clock instead of the stored gmt.
        if (!value.live && (newGmt == 0L || newGmt < 31536000000L)) {
            ErrorReporter.addLong("gmt", newGmt)
            ErrorReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
        }
        localTimeCache = value.localTimeCache;
        live = value.live;
        dayPart = value.dayPart;
        // localLock is cleared while timeZone is assigned, so its setter keeps the copied GMT.
        localLock = false;
        timeZone = value.timeZone;
        localLock = value.localLock;
        dirty = false;
        notifyChanged();
    }

    fun getGmtMs(): Long = getGmt()

    /**
     * Start of the local day, in local time
     */
    fun getLocalDay(): Long {
        val t = getLocalTimeFromGmt()
        if (t < 31536000000L) {
            ErrorReporter.addBoolean("isLive", live)
            ErrorReporter.addString("t", "" + t)
            ErrorReporter.recordException(IllegalStateException("t < year"))
        }
        // Times under one day are raised to DAY_MS before rounding, so startOfDay never sees a
        // value below DAY_MS.
        return TimeUtils.startOfDay(if (t < TimeUtils.DAY_MS) TimeUtils.DAY_MS else t)
    }

    /**
     * In local time
     */
    fun getDayStart(): Long {

        if (!nextDayCheck.isNaN() && nextDayCheck <= Dispatcher.now()) {
            // expired next day boundary point, need to reevaluate the dayStart in local time
            dayStart = 0
        }

        // A cached value of 0 means unset, as after clearDayStart or the expiry check above.
        if (dayStart == 0L) {
            dayStart = TimeUtils.currentDayOffset(timeZone)
            // Time left until the next local midnight. Example: with 18 hours of the local day
            // gone, dayLength is 6 hours, so the cache lasts until Dispatcher.now() passes six
            // hours from now.
            val dayLength = TimeUtils.DAY_MS - (dayStart % TimeUtils.DAY_MS)
            nextDayCheck = Dispatcher.now().toFloat() + dayLength
            // dayStart is rounded down to the start of the local day.
            dayStart = TimeUtils.startOfDay(dayStart)
        }
        return this.dayStart
    }

    fun isAtDayStart(): Boolean {
        // True when the moment's local time falls on the same day as getDayStart.
        return TimeUtils.dayDifference(getCurrentLocalTime(), getDayStart()) == 0L
    }

    /**
     * Live moments convert the current GMT; fixed ones go through getLocalTime, which also
     * refreshes localTimeCache.
     */
    fun getCurrentLocalTime(): Long {
        if (live) {
            return getLocalTimeFromGmt()
        }
        return getLocalTime()
    }

    /**
     * Returns time in local time zone
     */
    fun getLocalTimeFromGmt(): Long = TimeUtils.gmtToLocal(getGmt(), timeZone)

    /**
     * Rejects zero and values below 365 days in ms. Otherwise it leaves live mode and clears
     * dayPart, even when gmt is unchanged. It only invalidates, so listeners hear nothing until
     * notifyChanged.
     */
    fun setGmt(value: Long) {
        if (value == 0L || value < 31536000000L) {
            ErrorReporter.addLong("gmt", value)
            ErrorReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
            return
        }
        live = false
        dayPart = null
        if (gmt == value) return
        gmt = value
        invalidate()
    }

    /**
     * Live moments return the current clock on each call. A zero from either path is reported but
     * still returned.
     */
    fun getGmt(): Long {
        if (live) {
            val now = TimeUtils.currentGmt()
            if (now == 0L) {
                ErrorReporter.recordException(IllegalStateException("gmt is NaN"))
            }
            return now
        }
        if (gmt == 0L) {
            ErrorReporter.addBoolean("isLive", live)
            ErrorReporter.recordException(IllegalStateException("gmt is NaN"))
        }
        return gmt
    }

    fun isLive() = live

    /**
     * The moment is no more than the given number of minutes away from now (a live moment is now).
     */
    fun isWithin(minutes: Int): Boolean {
        if (live) return true
        // Compares absolute distance, so minutes = 5 allows up to 5 * MINUTE_MS on either side of
        // now.
        return Math.abs(getGmt() - TimeUtils.currentGmt()) <= minutes * TimeUtils.MINUTE_MS
    }

    override fun equals(other: Any?): Boolean {
        val otherMoment = other as? Moment
        if (otherMoment == null) return false
        // Two live moments match whenever their zones match, whatever gmt they store; dayPart and
        // localLock never take part.
        if (live != otherMoment.live) return false
        if (live) {
            if (timeZone == otherMoment.timeZone) return true
        }
        return gmt == otherMoment.gmt && timeZone == otherMoment.timeZone
    }

    override fun hashCode(): Int {
        // Hashes only the fields that equals compares.
        var result = live.hashCode()
        result = 31 * result + timeZone.hashCode()
        if (!live) result = 31 * result + gmt.hashCode()
        return result
    }

    /**
     * True when the local day is a Saturday or a Sunday.
     */
    fun isDayOff(): Boolean {
        // Goes through getLocalTimeFromGmt, so a live moment checks today's weekday.
        val dayOfWeek = app.datetime.TimeUtils.getDayOfWeek(getLocalTimeFromGmt())
        return dayOfWeek == java.util.Calendar.SATURDAY || dayOfWeek == java.util.Calendar.SUNDAY
    }

    /**
     * Compares against the local day offset TimeUtils gives for this zone; isTomorrow shifts that
     * offset by DAY_MS.
     */
    fun isToday(): Boolean = TimeUtils.dayDifference(getCurrentLocalTime(), TimeUtils.currentDayOffset(timeZone)) == 0L

    fun isTomorrow(): Boolean = TimeUtils.dayDifference(getCurrentLocalTime(), TimeUtils.currentDayOffset(timeZone) + TimeUtils.DAY_MS) == 0L
    /**
     * Returns to tracking the current time and notifies once; calling it on a live moment is a
     * no-op.
     */
    fun setLive() {
        if (live) return
        live = true
        this.dayPart = null
        invalidate()
        notifyChanged()
    }

    /**
     * Multi-line debug dump; a live moment prints the current time, not its stored gmt.
     */
    override fun toString(): String {
        val b = StringBuilder()
        if (live) {
            b.append("live\n")
        }
        b.append("gmt=").append(TimeUtils.formatTime(getGmt())).append("\n")
        b.append("local=").append(TimeUtils.formatTime(getLocalTimeFromGmt())).append("\n")
        b.append("timeZone=").append(timeZone).append("\n")
        if (localLock) {
            b.append("localLock\n")
        }
        b.append("dayPart=").append(dayPart).append("\n")
        return b.toString()
    }

}
