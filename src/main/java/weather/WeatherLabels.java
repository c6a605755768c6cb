/*
 * Maps weather keys such as "partlyCloudy" to English display labels; getLabels returns the same
 * shared map on every call.
 */
package weather;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class WeatherLabels {

    private static final Map<String, String> LABELS = MapsKt.mapOf(TuplesKt.to("rain", "Rain"), TuplesKt.to("overcast", "Overcast"), TuplesKt.to("partlyCloudy", "Partly Cloudy"), TuplesKt.to("clear", "Clear"), TuplesKt.to("thunderstorm", "Thunderstorm"), TuplesKt.to("snow", "Snow"));

    public static final Map<String, String> getLabels() {
        return LABELS;
    }
}
