/*
 * Builds the texts that describe which weather providers a location uses. Each method reads the
 * location's provider id for the current or forecast slot, along with its station info. Station
 * info, when present, is preferred over provider names. A null provider id shows the translated
 * Default. Results are recomputed from LocationInfo and WeatherManager on every call.
 */
package app.weather.list

import android.text.SpannableStringBuilder
import app.i18n.Localization
import app.location.LocationInfo
import app.media.WeatherDescriber
import weather.WeatherManager

class WeatherTextFormatter(private val cityInfo: LocationInfo) {
    fun buildTitle(): CharSequence {
        // If there is no station info, the title is the current provider's name, or Default when
        // the id is null; an id with no name gives empty text.
        val stationId = cityInfo.getProviderId("current")

        val builder = SpannableStringBuilder()
        val stationInfo = cityInfo.getStationInfo()
        if (stationInfo != null) {
            builder.append(WeatherDescriber.formatStationInfo(stationInfo))
        } else {
            builder.append(getNameOrDefault(stationId))
        }

        return builder
    }

    fun buildSubtitle(): CharSequence {
        val stationInfo = cityInfo.getStationInfo()
        if (stationInfo != null) {
            return WeatherDescriber.formatStationInfo(stationInfo)
        }

        // Unlike buildTitle, a null id falls back to the effective current provider, so the
        // subtitle names a provider rather than showing Default.
        val stationId = cityInfo.getProviderId("current")
        val subtitle = WeatherManager.resolveProviderName(
                "current",
                stationId ?: WeatherManager.getEffectiveProviderId("current")
        )
        return subtitle ?: ""
    }

    fun buildSummary(): CharSequence {
        // Uses the globally selected current provider rather than this location's, although
        // station info still takes precedence.
        val stationId = WeatherManager.getSelectedProviderId("current")

        val defaultStationTitle = Localization.translate("Default")

        var title: CharSequence = defaultStationTitle
        if (stationId != null) {
            title = WeatherManager.getProviderName(stationId) ?: ""
        }
        val stationInfo = cityInfo.getStationInfo()
        if (stationInfo != null) {
            title = WeatherDescriber.formatStationInfo(stationInfo)
        }
        return title
    }

    fun buildFullTitle(): CharSequence {
        val currentProviderId = cityInfo.getProviderId("current")
        val forecastProviderId = cityInfo.getProviderId("forecast")

        val builder = SpannableStringBuilder()
        // Default appears alone only when all three are missing. Otherwise, for example, current
        // provider A with a null forecast id gives "A / Default".
        if (currentProviderId == null &&
                forecastProviderId == null &&
                cityInfo.getStationInfo() == null)
        {
            builder.append(Localization.translate("Default"))
        } else {
            builder.append(buildTitle())

            builder.append(" / ")
            builder.append(getNameOrDefault(forecastProviderId))
        }

        return builder
    }

    /**
     * A null id maps to Default, and a non-null id with no known name maps to an empty string.
     */
    private fun getNameOrDefault(stationId: String?) : String {
        return if (stationId == null)
            Localization.translate("Default")
        else
            WeatherManager.getProviderName(stationId) ?: ""
    }
}
