/*
 * Keeps ranges in insertion order and resolves a position to a time through the first range that
 * contains it.
 */
package app.timerange

class TimeRangeList {
    private val ranges = ArrayList<TimeRange>()

    fun add(range: TimeRange) {
        ranges.add(range)
    }

    /**
     * Returns -1 when no stored range contains value.
     */
    fun getTime(value: Float) : Long {
        var range = findRange(value, ranges)
        if (range == null) {
            return -1
        }
        return range.getTime(value)
    }

    companion object {
        /**
         * A linear scan, so when ranges overlap the earliest one in the list wins.
         */
        fun findRange(value: Float, timeRanges: List<TimeRange>): TimeRange? {
            for (i in timeRanges.indices) {
                val mid: Boolean = TimeRange.Companion.contains(value, timeRanges[i].start, timeRanges[i].end)
                if (mid) return timeRanges[i]
            }
            return null
        }
    }
}
