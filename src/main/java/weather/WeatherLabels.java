package weather;

import java.util.Map;

import l2.p_2;

import m2.f0_2;

public final class WeatherLabels {

    /**
     * Maps condition keys to their English display labels.
     */
    private static final Map<String, String> LABELS = f0_2.h(p_2.a("rain", "Rain"), p_2.a("overcast", "Overcast"), p_2.a("partlyCloudy", "Partly Cloudy"), p_2.a("clear", "Clear"), p_2.a("thunderstorm", "Thunderstorm"), p_2.a("snow", "Snow"));

    public static final Map getLabels() {
        return LABELS;
    }
}
