/*
 * Holds the time and AM/PM text parameters together and prints both.
 */
package clock.layout

class TimeAmPmParams(
    @JvmField
    val timeParams: TextParams,
    @JvmField
    val amPmParams: TextParams
) {
    override fun toString(): String {
        return "timeParams=$timeParams, amPm=$amPmParams"
    }
}
