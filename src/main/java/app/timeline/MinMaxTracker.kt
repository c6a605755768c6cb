/*
 * Tracks the lowest and highest non-NaN samples seen, each with the time at which it was taken.
 */
package app.timeline

import app.datetime.TimeUtils
import app.datetime.TimedValue

class MinMaxTracker(var min: TimedValue?, var max: TimedValue?) {
    fun addSample(time: Long, number: Float) {
        // NaN is skipped because comparisons with it are always false and would never move either
        // bound.
        if (java.lang.Float.isNaN(number)) return
        val min = this.min
        if (min != null) {
            if (number < min.number) {
                min.time = time
                min.number = number
            }
        } else {
            // The first sample creates separate min and max objects that hold the same time and
            // value.
            this.min = TimedValue(time, number)
        }
        val max = this.max
        if (max != null) {
            if (number > max.number) {
                max.time = time
                max.number = number
            }
        } else {
            this.max = TimedValue(time, number)
        }
    }

    /**
     * Shifts the times of both bounds by the offset through TimeUtils.addOffset; the values stay
     * unchanged.
     */
    fun adjustOffset(value: Float) {
        val min = this.min
        if (min != null) {
            min.time = TimeUtils.addOffset(min.time, value)
        }
        // A TimedValue that is both min and max is shifted only once.
        if (this.max !== min) {
            this.max?.let { it.time = TimeUtils.addOffset(it.time, value) }
        }
    }

    override fun toString(): String {
        return "min...\n$min\nmax....\n$max"
    }
}
