/*
 * Holds the result of a rain search: four weather candidates, four slot times, and an error the
 * controller sets when nothing is found. The static helpers turn a weather sample into a rain type
 * and a timestamp into a time-of-day slot, and both results are used as indexes into those arrays.
 */
package app.notification.rain;

import app.datetime.TimeUtils;
import app.precipitation.Precipitation;

import weather.CurrentWeather;

import rs.lib.mp.RsError;

class RainCandidates {
    /**
     * Index 0 is the overall pick; indexes 1 to 3 follow rainType's numbering.
     */
    public CurrentWeather[] candidates;

    // 1 = rain, 2 = hail, 3 = thunderstorm, -1 = none
    public static int rainType(CurrentWeather currentWeather) {
        Precipitation precipitation = currentWeather.sky.precipitation;
        int rainType = precipitation.isRain() ? 1 : (precipitation.isHail() ? 2 : -1);
        if (currentWeather.sky.thunderstorm.isThunderstorm()) {
            return 3;
        }
        return rainType;
    }

    // 0 = morning, 1 = daytime, 2 = evening, 3 = night
    public static int timeSlot(long time) {
        int hourOfDay = TimeUtils.hourOfDay(time);
        if (hourOfDay < 5 || hourOfDay >= 12) {
            // Hour 14 gives 1, hour 19 gives 2, and hour 23 or hour 3 gives 3.
            return (hourOfDay < 12 || hourOfDay >= 17) ? (hourOfDay < 17 || hourOfDay >= 22) ? 3 : 2 : 1;
        }
        return 0;
    }

    public RsError error;
    public long[] times = new long[4];

    public RainCandidates() {
        this.candidates = new CurrentWeather[4];
    }

    public CurrentWeather getLast() {
        return this.candidates[3];
    }

    public CurrentWeather getFirst() {
        return this.candidates[0];
    }

    public void clearTimes() {
        this.times = new long[4];
    }

    public void setFirst(CurrentWeather currentWeather) {
        this.candidates[0] = currentWeather;
    }
}
