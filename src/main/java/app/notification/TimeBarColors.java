/*
 * Maps forecast weather to a small state code, and a state plus a day flag to packed color ints
 * for the time bar. colorForWeather returns the same values as colorForState with isDay false, and
 * treats null weather like state 1.
 */
package app.notification;

import app.device2.Assertions;
import app.timeline.ForecastWeather;

import weather.CurrentWeather;
import weather.ForecastInterval;

public class TimeBarColors {

    public static int colorForWeather(CurrentWeather weather) {
        if (weather == null) {
            return -12815446;
        }

        switch (stateOfWeather(weather)) {
            case 2:
                return -11829868;

            case 3:
                return -8156009;

            default:
                return -12815446;
        }
    }

    public static int colorForState(int state, boolean isDay) {
        switch (state) {

            case 2:
                if (isDay) {
                    return -13548470;
                }
                return -11829868;

            case 3:
                if (isDay) {
                    return -12893885;
                }
                return -8156009;

            default:
                if (isDay) {
                    return -14536875;
                }
                return -12815446;
        }
    }

    // 1 - default, 2 - mostly cloudy, 3 - precipitation
    public static int stateOfWeather(CurrentWeather weather) {
        int state = 1;

        // The cloud check runs first, so a mostly cloudy sky with precipitation yields 2, not 3.
        if (Assertions.areEqual(weather.sky.clouds.getValue(), "mostlyCloudy")) {
            state = 2;
        } else if (weather.sky.hasPrecipitation()) {
            state = 3;
        }
        return state;
    }

    public static CurrentWeather weatherAt(ForecastWeather weather, long time) {
        ForecastInterval interval = weather.getIntervalAt(time);
        // No interval covering the time gives null, which colorForWeather maps to the state-1
        // color.
        if (interval == null) return null;
        return interval.getWeather();
    }
}
