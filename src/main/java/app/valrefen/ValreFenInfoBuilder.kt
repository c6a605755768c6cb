/*
 * Collects a leap, a location name and an hour offset through setters, then build() turns them
 * into the notification's content: a translated title chosen by the leap's direction, a "Tomorrow
 * X, Today Y" message prefixed by the location name, and an icon and tint chosen by direction,
 * with the leap time shown in local time.
 */
package app.valrefen

import app.datetime.TimeUtils
import app.i18n.Localization
import data.UnitFormatter
import yo.app.R

/**
 * Builds the texts of the temperature-leap notification from the leap, the location name and
 * the location's time offset (hours).
 */
class ValreFenInfoBuilder {
    private var leap: ValreFen? = null
    private var locationName: String = ""
    private var offsetHours: Float = 0f

    fun setLeap(leap: ValreFen) {
        this.leap = leap
    }

    fun setLocationName(name: String) {
        locationName = name
    }

    /**
     * Time offset (hours) of the location, used to show the leap in local time.
     */
    fun setCurrentTemperature(offsetHours: Float) {
        // This value goes only to TimeUtils.toLocal in build(); it never affects the temperatures
        // in the message.
        this.offsetHours = offsetHours
    }

    fun build(): ValreFenInfo {
        // setLeap() must be called before build(); otherwise checkNotNull throws an
        // IllegalStateException with "leap not set".
        val leap = checkNotNull(leap) { "leap not set" }
        val warming = leap.isWarming()
        val title = Localization.translate(if (warming) "Sudden warming" else "Sudden cooling")
        val temperature = formatTemperature(leap.getTemperature())
        val previous = formatTemperature(leap.getPreviousTemperature())
        val localTime = TimeUtils.toLocal(leap.getTime(), offsetHours)
        val text = Localization.translate("Tomorrow") + " " + temperature + ", " +
            Localization.translate("Today") + " " + previous
        // An empty location name leaves the bare text; a name such as "Oslo" turns it into "Oslo.
        // " followed by the text.
        val message = if (locationName.isEmpty()) text else "$locationName. $text"
        return ValreFenInfo(
            title = title,
            message = message,
            ticker = title,
            iconResId = if (warming) R.drawable.ic_temperature_warming else R.drawable.ic_temperature_cooling,
            iconColor = if (warming) WARMING_COLOR else COOLING_COLOR,
            time = TimeUtils.formatTime(localTime),
        )
    }

    private fun formatTemperature(value: Float): String {
        var s = UnitFormatter.formatValue("temperature", value, false)
        // The degree sign is appended only when the formatter is not set to put a plus prefix on
        // values.
        if (!UnitFormatter.getInstance().isPlusPrefix()) {
            s += "°"
        }
        return s
    }

    companion object {
        const val WARMING_COLOR = 0xFFE53935.toInt()
        const val COOLING_COLOR = 0xFF1E88E5.toInt()
    }
}
