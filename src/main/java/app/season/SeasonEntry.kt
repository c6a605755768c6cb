/*
 * Holds one season's start time and id. The copy constructor lets callers change an entry without
 * touching the one stored in a SeasonSequence.
 */
package app.season

import app.datetime.DateFormatUtils
import app.datetime.TimeUtils

class SeasonEntry {
    var startTime: Long
    var seasonId: String

    constructor(item: SeasonEntry) {
        startTime = item.startTime
        seasonId = item.seasonId
    }

    constructor(startTime: Long, seasonId: String) {
        this.startTime = startTime
        this.seasonId = seasonId
    }

    private fun formatMonthDay(time: Long): String {
        val month = DateFormatUtils.formatNumber(TimeUtils.getMonth(time) + 1)
        val day = DateFormatUtils.formatNumber(TimeUtils.getDayOfMonth(time))
        return "$month.$day"
    }

    override fun toString(): String {
        // A startTime of 0 marks an undated entry, which prints as the bare id. Otherwise the
        // output is month.day:id, the item form that SeasonSequence.parse reads.
        val date = if (startTime != 0L) formatMonthDay(startTime) + ":" else ""
        return date + seasonId
    }
}
