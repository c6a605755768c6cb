package app.media

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import app.i18n.Localization
import app.location.WeatherStation

fun formatStationInfo(stationInfo: WeatherStation): CharSequence {
    var sb = SpannableStringBuilder()
    sb.append(stationInfo.getName())
    var displayId = stationInfo.getDisplayId()

    // prepend the display id in bold if it differs from the name
    if (displayId != null && (stationInfo.getName() != displayId)) {
        sb.insert(0, displayId + " ")
        // The span covers only the id and not the space after it, e.g. "X1 " makes characters 0 to
        // 2 bold.
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, displayId.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Inserted last at 0; the bold span moves with the id, giving "Weather station: X1 Name".
    sb.insert(0, Localization.translate("Weather station") + ": ")
    return sb
}

/**
 * Texts that describe weather sources.
 */
object WeatherDescriber {
    /**
     * "Weather station: <id> <name>", the id in bold when it differs from the name.
     */
    @JvmStatic
    fun formatStationInfo(stationInfo: WeatherStation): CharSequence = app.media.formatStationInfo(stationInfo)

    @JvmStatic
    fun describe(stationInfo: WeatherStation): CharSequence = app.media.formatStationInfo(stationInfo)
}
