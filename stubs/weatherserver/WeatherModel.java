// Part of the weather server stand-in: computes weather for a place and a time from climate
// rules (latitude, season, time of day) and smooth noise seeded by the place, so every place and
// hour gets its own, repeatable weather.
package weatherserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

import locationserver.Json;
import locationserver.Places;

public final class WeatherModel {
    private WeatherModel() {
    }

    /**
     * One moment of weather in SI units: °C, fraction humidity, m/s, hPa, m.
     */
    public static final class Sample {
        public double temperature;
        public double humidity;
        public double windSpeed;
        public double windGust;
        public double windDirection;
        public double pressureSea;
        public double pressure;
        public double pressureTrend;
        public double cloudiness;
        public String clouds;
        public String precipitationMode;
        public String intensity;
        public double rate;
        public double probability;
        public boolean thunder;
        public double visibility;
        public int uv;
    }

    private static double hash(long seed, long i) {
        long x = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L;
        x ^= (x >>> 31);
        x *= 0x94D049BB133111EBL;
        x ^= (x >>> 29);
        return (x >>> 11) / (double) (1L << 53);
    }

    /**
     * Smooth noise 0..1 over time; knots every periodHours.
     */
    private static double noise(long seed, long gmtMillis, double periodHours) {
        double t = gmtMillis / 3600000.0 / periodHours;
        long i = (long) Math.floor(t);
        double f = t - i;
        double s = f * f * (3 - 2 * f);
        return hash(seed, i) * (1 - s) + hash(seed, i + 1) * s;
    }

    public static Sample compute(Places.Place p, long gmtMillis) {
        long seed = p.id.hashCode();
        Sample w = new Sample();
        ZonedDateTime utc = Instant.ofEpochMilli(gmtMillis).atZone(ZoneOffset.UTC);
        double dayOfYear = utc.getDayOfYear() + utc.getHour() / 24.0;
        double lat = p.latitude;
        double absLat = Math.abs(lat);
        // Yearly mean falls with latitude; the seasonal swing grows with it, coldest in mid-January
        // in the north and mid-July in the south.
        double mean = 28 - 0.42 * absLat - p.elevation / 150.0;
        double swing = 0.3 * absLat;
        double season = -Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25);
        if (lat < 0) season = -season;
        double solarHour = (utc.getHour() + utc.getMinute() / 60.0 + p.longitude / 15.0 + 48) % 24;
        double diurnal = 4.5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double weatherNoise = (noise(seed + 1, gmtMillis, 36) - 0.5) * 8;

        w.cloudiness = Math.min(1, Math.max(0, noise(seed + 2, gmtMillis, 9) * 1.2 - 0.1));
        // Clouds damp the daily swing.
        w.temperature = round1(mean + swing * season / 2 + diurnal * (1 - 0.6 * w.cloudiness) + weatherNoise);
        if (w.cloudiness < 0.15) w.clouds = "clear";
        else if (w.cloudiness < 0.35) w.clouds = "fair";
        else if (w.cloudiness < 0.6) w.clouds = "partlyCloudy";
        else if (w.cloudiness < 0.85) w.clouds = "mostlyCloudy";
        else w.clouds = "overcast";

        double wet = noise(seed + 3, gmtMillis, 5);
        w.probability = round2(Math.max(0, Math.min(1, (w.cloudiness - 0.5) * 2 * wet + 0.05)));
        w.precipitationMode = "no";
        w.rate = 0;
        if (w.cloudiness >= 0.6 && wet > 0.55) {
            w.rate = round1((wet - 0.55) * 14);
            w.precipitationMode = w.temperature < 0.5 ? "snow" : "rain";
            w.intensity = w.rate <= 1 ? "light" : (w.rate <= 4 ? "regular" : "heavy");
            w.thunder = "rain".equals(w.precipitationMode) && w.temperature > 16 && wet > 0.85;
        }

        w.humidity = round2(Math.min(1, 0.45 + 0.35 * w.cloudiness + ("no".equals(w.precipitationMode) ? 0 : 0.15)));
        w.windSpeed = round1(0.5 + 9 * noise(seed + 4, gmtMillis, 7) + (w.thunder ? 5 : 0));
        w.windGust = round1(w.windSpeed * (1.3 + 0.4 * noise(seed + 5, gmtMillis, 3)));
        w.windDirection = Math.round(noise(seed + 6, gmtMillis, 20) * 720) % 360;
        w.pressureSea = round1(1013 + 24 * (noise(seed + 7, gmtMillis, 30) - 0.5) - 10 * w.cloudiness);
        double before = 1013 + 24 * (noise(seed + 7, gmtMillis - 3 * 3600000L, 30) - 0.5);
        w.pressureTrend = round1((w.pressureSea + 10 * w.cloudiness - before) / 3);
        w.pressure = round1(w.pressureSea * Math.exp(-p.elevation / 8434.0));
        w.visibility = "no".equals(w.precipitationMode) ? 10000 : ("heavy".equals(w.intensity) ? 1500 : 6000);
        // UV follows the height of the noon sun, cut by clouds.
        double noonElevation = 90 - Math.abs(lat - 23.44 * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.25));
        double dayFactor = Math.max(0, Math.cos(2 * Math.PI * (solarHour - 12) / 24));
        w.uv = (int) Math.round(Math.max(0, noonElevation / 8 * dayFactor * (1 - 0.7 * w.cloudiness)));
        return w;
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String fmt(double v) {
        return String.format(Locale.US, "%s", v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v));
    }

    /**
     * The weather fields of one moment in the app's json format.
     */
    public static void fill(Map<String, Object> m, Sample w) {
        m.put("temperature", Json.value(fmt(w.temperature)));
        Map<String, Object> sky = Json.obj();
        sky.put("clouds", Json.value(w.clouds));
        Map<String, Object> pr = Json.obj();
        pr.put("mode", w.precipitationMode);
        pr.put("probability", fmt(w.probability));
        if (!"no".equals(w.precipitationMode)) {
            pr.put("intensity", w.intensity);
            pr.put("rate", fmt(w.rate));
            pr.put("amount", Json.value(fmt(w.rate)));
        }
        sky.put("precipitation", pr);
        sky.put("thunderstorm", Json.value(w.thunder ? "true" : "false"));
        sky.put("text", Json.value(describe(w)));
        m.put("sky", sky);
        Map<String, Object> wind = Json.obj();
        wind.put("speed", Json.value(fmt(w.windSpeed)));
        wind.put("gust", Json.value(fmt(w.windGust)));
        wind.put("direction", Json.value(fmt(w.windDirection)));
        m.put("wind", wind);
        m.put("humidity", Json.value(fmt(w.humidity)));
        Map<String, Object> pressure = Json.value(fmt(w.pressure));
        pressure.put("trend", fmt(w.pressureTrend));
        pressure.put("valueSea", fmt(w.pressureSea));
        m.put("pressure", pressure);
        m.put("visibility", Json.value(fmt(w.visibility)));
        m.put("ultraVioletIndex", Json.value(Integer.toString(w.uv)));
    }

    /**
     * English condition phrase in the words the app translates.
     */
    public static String describe(Sample w) {
        String prefix = "light".equals(w.intensity) ? "Light " : ("heavy".equals(w.intensity) ? "Heavy " : "");
        if (w.thunder) return "Thunderstorm Rain";
        if ("snow".equals(w.precipitationMode)) return prefix + "Snow";
        if ("rain".equals(w.precipitationMode)) return prefix + "Rain";
        switch (w.clouds) {
            case "clear": return "Clear";
            case "fair": return "Fair";
            case "partlyCloudy": return "Partly Cloudy";
            case "mostlyCloudy": return "Mostly Cloudy";
            default: return "Overcast";
        }
    }
}
