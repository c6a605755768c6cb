/*
 * Returns a fixed per-year month/day date, with separate west and east values, as epoch millis in
 * the default calendar of IsoDateFormat. Years outside the table get a single fallback date.
 */
package app.location

import app.datetime.IsoDateFormat
import java.util.Calendar

object LocationTransitionTable {
  // One entry per year, starting with 2018
  private val transitions = arrayOf(
      TransitionRange(DatePair(4, 1), DatePair(4, 8)),
      TransitionRange(DatePair(4, 21), DatePair(4, 28)),
      TransitionRange(DatePair(4, 12), DatePair(4, 19)),
      TransitionRange(DatePair(4, 4), DatePair(5, 2)),
      TransitionRange(DatePair(4, 17), DatePair(4, 24)),
      TransitionRange(DatePair(4, 9), DatePair(4, 16)),
      TransitionRange(DatePair(3, 31), DatePair(5, 5)),
      TransitionRange(DatePair(4, 20), DatePair(4, 20)),
      TransitionRange(DatePair(4, 5), DatePair(4, 12)),
      TransitionRange(DatePair(3, 28), DatePair(5, 2)),
      TransitionRange(DatePair(4, 16), DatePair(4, 16)),
      TransitionRange(DatePair(4, 1), DatePair(4, 8)),
      TransitionRange(DatePair(4, 21), DatePair(4, 28)),
      TransitionRange(DatePair(4, 13), DatePair(4, 13)),
      TransitionRange(DatePair(3, 28), DatePair(5, 2)),
      TransitionRange(DatePair(4, 17), DatePair(4, 24)),
      TransitionRange(DatePair(4, 9), DatePair(4, 9)),
      TransitionRange(DatePair(3, 25), DatePair(4, 29)),
      TransitionRange(DatePair(4, 13), DatePair(4, 20)),
      TransitionRange(DatePair(4, 5), DatePair(4, 5)),
      TransitionRange(DatePair(4, 25), DatePair(4, 25)))


  /**
   * Month is 1-based as written in the table; getTransitionTime converts it for Calendar.
   */
  private class DatePair {

    val month: Int

    val day: Int

    constructor(month: Int, day: Int) {
      this.month = month
      this.day = day
    }

  }


  /**
   * Both dates of one year are held together; getTransitionTime picks one by the west flag.
   */
  private class TransitionRange {

    @Suppress("unused")
    val west: DatePair

    @Suppress("unused")
    val east: DatePair

    constructor(west: DatePair, east: DatePair) {
      this.west = west
      this.east = east
    }

  }

  /**
   * Returns epoch millis of the transition date for the year.
   */
  fun getTransitionTime(year: Int, west: Boolean): Long {
    val calendar = IsoDateFormat.defaultCalendar()
    calendar.clear()
    calendar.set(Calendar.YEAR, year)
    // The table's 21 entries cover 2018 through 2038. For example, 2020 gives index 2, which
    // yields April 12 when west and April 19 otherwise.
    var i = year - 2018
    if (i >= 0 && i <= transitions.size - 1) {
      val r = transitions[i]
      var date = r.east
      if (west) date = r.west
      // Calendar months are zero-based, hence the subtraction.
      calendar.set(Calendar.MONTH, date.month - 1)
      calendar.set(Calendar.DATE, date.day)
    } else {
      // Years outside the table, such as 2017 or 2039, fall back to April 16 for both sides, since
      // month 3 is April in Calendar's numbering.
      calendar.set(Calendar.MONTH, 3)
      calendar.set(Calendar.DATE, 16)
    }
    // The year is the requested one and the time of day is cleared to the start of the day.
    return calendar.getTimeInMillis()
  }

}
