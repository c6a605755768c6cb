/*
 * Maps a float position onto a point in time by placing it proportionally between two TimeMoments,
 * and tests positions against the range's inclusive float bounds.
 */
package app.timerange

import app.util.MathUtils
import app.radar.TimeMoment

class TimeRange {
    @JvmField
    var start = 0f
    @JvmField
    var end = 0f
    @JvmField
    var startTime: TimeMoment? = null
    @JvmField
    var endTime: TimeMoment? = null

    /**
     * Turns value's offset from start into a percent of the float range and passes it through
     * MathUtils.getFraction. It then adds that percent of the millisecond span to the start time,
     * and throws if either TimeMoment is unset.
     */
    fun getTime(value: Float): Long {
        // Position of the value inside the range, in whole percent
        val percent = MathUtils.getFraction((value - this.start) / (this.end- this.start) *100)
        val startTime = startTime ?: error("Required value was null.")
        val endTime = this.endTime ?: error("Required value was null.")
        val timeSpan = (endTime.epochMillis- startTime.epochMillis)
        return startTime.epochMillis + (timeSpan * percent / 100).toLong()
    }

    /**
     * True when either given endpoint lies within this range, bounds included.
     */
    fun overlaps(start: Float, end: Float): Boolean {
        return contains(start, this.start, this.end) || contains(end, this.start, this.end)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append('[')
        .append(this.start)
        .append(", ")
        .append(this.end)
        .append(", ")
        .append(this.startTime?.label)
        .append(", ")
        .append(this.endTime?.label)
        .append(']')
        return sb.toString()
    }

    companion object {
        fun contains(value: Float, start: Float, end: Float): Boolean {
            return value >= start && value <= end
        }
    }
}
