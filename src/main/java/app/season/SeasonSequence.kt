/*
 * Holds a list of season entries parsed from text such as 3.1:spring/6.1:summer and answers which
 * entry applies at a given time. parse fills the list. getSeasonIndex finds the entry whose start
 * precedes the time and caches the result by formatted date. getNearestSeason chooses between the
 * neighbours of an index by distance in days. Only the month and day of each start carry meaning,
 * and findSeasonIndex's scan relies on the entries being in start-time order.
 */
package app.season

import app.config2.ErrorReporter
import app.config2.Log2
import app.config2.SimpleCache
import app.datetime.DateFormatUtils
import app.datetime.IsoDateFormat
import app.datetime.TimeUtils
import java.util.Calendar

class SeasonSequence {
    /**
     * Kept so that copy() can rebuild the sequence by parsing it again. Later changes to seasons
     * are therefore not carried into the copy.
     */
    private val source: String?
    var seasons: MutableList<SeasonEntry>
    private var label: String? = null
    private var cache: SimpleCache? = null

    constructor(source: String?) {
        seasons = ArrayList()
        this.source = source
        if (source != null) {
            parse(source)
        }
    }

    fun copy(): SeasonSequence {
        return SeasonSequence(source)
    }

    /**
     * Counts the leading entries whose start is not after time and returns the entry before that
     * position, wrapping around. With three seasons, a time before the first start gives i = 0 and
     * (0 - 1 + 3) % 3 = 2, the last season; a time after every start (i = 3) also gives 2. The
     * result is a Float so that NaN can signal an empty list.
     */
    private fun findSeasonIndex(time: Long): Float {
        val result: Float

        if (seasons.isEmpty()) {
            Log2.log("SeasonMap.findSeasonIndex(), season sequence is empty")
            result = Float.NaN
        } else {
            var i = 0

            while (i < seasons.size) {
                if (TimeUtils.compare(time, seasons.get(i).startTime, false) < 0) {
                    break
                }

                i++
            }

            result = ((i - 1 + seasons.size) % seasons.size).toFloat()
        }

        return result
    }

    /**
     * seasonIndex must lie in 0 until seasons.size. Apart from the one-entry case, only the
     * neighbours of seasonIndex are candidates, never the entry at it. Every result is a copy, so
     * callers may change it.
     */
    fun getNearestSeason(seasonIndex: Int, time: Long): SeasonEntry? {
        if (seasons.isEmpty()) {
            Log2.log("season sequence is empty")
            return null
        }

        if (seasons.size == 1) {
            return SeasonEntry(seasons.get(seasonIndex))
        }

        // With two entries, prev is the other entry, so no date comparison is needed.
        val prev = SeasonEntry(seasons.get((seasonIndex - 1 + seasons.size) % seasons.size))

        if (seasons.size == 2) {
            return prev
        }

        val next = SeasonEntry(seasons.get((seasonIndex + 1) % seasons.size))
        val calendar = IsoDateFormat.defaultCalendar()
        calendar.setMillis(prev.startTime)
        val prevMonth = calendar.get(Calendar.MONTH)
        val prevDay = calendar.get(Calendar.DAY_OF_MONTH)
        calendar.setMillis(next.startTime)
        val nextDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nextMonth = calendar.get(Calendar.MONTH)
        calendar.setMillis(time)

        // The month and day of prev are moved onto the year of time, stepping back one year when that lands
        // after time, so both deltas are day counts within one year.
        calendar.set(Calendar.MONTH, prevMonth)
        calendar.set(Calendar.DAY_OF_MONTH, prevDay)
        var prevDelta: Long = TimeUtils.deltaDays(time, calendar.getMillis())
        if (prevDelta < 0) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
            prevDelta = TimeUtils.deltaDays(time, calendar.getMillis())
        }
        // A delta outside 0..366 is reported or logged but is still used in the comparison below.
        if (prevDelta < 0 || prevDelta > 366) {
            ErrorReporter.reportError(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        }
        calendar.set(Calendar.MONTH, nextMonth)
        calendar.set(Calendar.DAY_OF_MONTH, nextDay)

        var nextDelta: Long = TimeUtils.deltaDays(calendar.getMillis(), time)
        if (nextDelta < 0) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
            nextDelta = TimeUtils.deltaDays(calendar.getMillis(), time)
        }
        if (nextDelta < 0 || nextDelta > 366) {
            Log2.log("unexpected nextDelta value, nextDelta=" + nextDelta)
        }

        // When both distances are equal, next wins.
        return if (prevDelta < nextDelta) prev else next
    }

    /**
     * Times that share a TimeUtils.formatDate key share one cached index. Once the cache holds
     * more than two keys, it is cleared before the new key is stored. An empty sequence yields
     * NaN, which is recomputed on every call and becomes 0 through toInt().
     */
    fun getSeasonIndex(time: Long): Int {
        if (cache == null) {
            cache = SimpleCache(2)
        }
        var result: Float = Float.NaN
        val key = TimeUtils.formatDate(time) ?: throw IllegalStateException("Required value was null.")
        val value = cache!!.get(key)
        if (value is Float) {
            result = value
        }
        if (java.lang.Float.valueOf(result)!!.isNaN()) {
            result = findSeasonIndex(time)
            if (cache!!.size() > 2) {
                cache!!.clear()
            }
            cache!!.put(key, result)
        }
        return result.toInt()
    }

    /**
     * Replaces the list with entries from text split on "/". Each item is month.day:seasonId, or a
     * bare seasonId only when the text holds a single item. Items with no colon or dot, a
     * non-numeric date or an unknown id are logged and skipped, so empty text leaves the list
     * empty.
     */
    fun parse(text: String) {
        var month: Int
        var day: Int
        seasons.clear()
        val items = Regex("/").split(text, 0).toTypedArray()
        var count = 0
        var prevStartTime: Long = 0
        for (titem in items) {
            var column = titem.indexOf(":")
            val seasonId: String
            val tdate: String?
            if (column == -1) {
                if (items.size != 1) {
                    Log2.log("format error, column is missing, titem  $titem")
                    continue
                }
                column = 0
                tdate = null
            } else {
                // A leading colon gives no date, and the id check then rejects the item because
                // the id still begins with the colon.
                tdate = if (column != 0) {
                    titem.substring(0, column)
                } else {
                    null
                }
            }

            // Without a date prefix the whole item is the season id
            seasonId = if (column != 0) titem.substring(column + 1) else titem

            if (!isValidSeasonId(seasonId)) {
                Log2.log("seasonId is invalid, value: " + seasonId)
                continue
            }

            val entry: SeasonEntry
            if (tdate != null) {
                val dot = tdate.indexOf(".")
                if (dot == -1) {
                    Log2.log("format error, dot is missing, tdate  " + tdate)
                    continue
                }
                try {
                    month = tdate.substring(0, dot).toInt()
                    day = tdate.substring(dot + 1).toInt()
                } catch (ex: NumberFormatException) {
                    Log2.log("date format error, tdate  " + tdate)
                    continue
                }

                // The date becomes milliseconds from a fixed base, using the days before the month
                // in 2013 plus day - 1. Every entry therefore lands in the same year, and only
                // month and day matter.
                val startTime: Long = 1356998400891L + (DateFormatUtils.daysBeforeMonth(month, 2013) + (day - 1)) * (24 * 60 * 60 * 1000).toLong() + 7200000L

                entry = SeasonEntry(startTime, seasonId)
                // When a date is not later than the one before it, the insert point steps back one
                // place, so the entry lands before the previous one. For example,
                // 12.1:winter/3.1:spring stores spring first. An entry moves back at most one
                // place per item.
                if (prevStartTime != 0L && TimeUtils.deltaDays(prevStartTime, startTime) >= 0) {
                    count--
                }
                prevStartTime = startTime
                seasons.add(count, entry)
                count++
            } else {
                // Undated entries are appended at the end, while later dated items are inserted at
                // count, which puts them ahead of any undated entries.
                entry = SeasonEntry(0, seasonId)
                seasons.add(entry)
            }
        }
    }

    /**
     * Entries are joined with "/" in the item form that parse accepts, and the label, when set,
     * comes first.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (label != null) {
            sb.append(label)
            sb.append(", ")
        }
        for (s in seasons) {
            if (sb.length > 0) {
                sb.append("/")
            }

            sb.append(s.toString())
        }

        return sb.toString()
    }

    companion object {
        @JvmField
        val seasonIds: ArrayList<String> = ArrayList()
        @JvmField
        val seasonLabels: HashMap<String, String> = hashMapOf()

        init {
            seasonIds.add("winter")
            seasonIds.add("spring")
            seasonIds.add("summer")
            seasonIds.add("autumn")
            seasonIds.add("naked")
            seasonLabels.put("winter", "Winter")
            seasonLabels.put("spring", "Spring")
            seasonLabels.put("summer", "Summer")
            seasonLabels.put("autumn", "Autumn")
            seasonLabels.put("naked", "Naked")
        }

        fun isValidSeasonId(seasonId: String): Boolean {
            return seasonIds.contains(seasonId)
        }
    }
}
