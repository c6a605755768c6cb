/*
 * Carries one weather report: a weather key, position, accuracy, location id, observation time and
 * a hold interval, each with a getter and setter. toWorkerData packs the fields into WorkManager
 * Data under the KEY_ constants, and fromWorkerData unpacks them into a new object, so both sides
 * must use the same keys. Missing numbers come back as the fields' starting values: NaN for
 * position and accuracy, 0 for time and interval.
 */
package provider;

import androidx.work.Data;

/**
 * A user's report of the weather now: what it is, where and when, and how long it should be kept.
 * Travels to the sending worker as work input data.
 */
public class SyviDexData {
    /**
     * These strings are the Data keys; renaming one stops fromWorkerData from reading work queued
     * with the old key.
     */
    public static final String KEY_WEATHER = "weather";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lon";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_ACCURACY = "accuracy";
    public static final String KEY_LOCATION_ID = "locationId";
    public static final String KEY_TIME = "utc_observed";
    public static final String KEY_HOLD_FOR = "holdFor";

    private String weatherKey;
    /**
     * The hold interval in milliseconds; getKeepWeatherMs returns this same field.
     */
    private long intervalMillis;
    /**
     * Observation time in milliseconds; getTime and getGmt return this same field.
     */
    private long timestamp;
    /**
     * NaN marks an unknown coordinate, and it travels through Data as NaN.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double altitude = Double.NaN;
    private float accuracy = Float.NaN;
    private String locationId;

    public String getWeatherKey() {
        return weatherKey;
    }

    public void setWeatherKey(String weatherKey) {
        this.weatherKey = weatherKey;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * How long after the observation the report is still worth sending.
     */
    public long getKeepWeatherMs() {
        return intervalMillis;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The observation time, GMT milliseconds.
     */
    public long getTime() {
        return timestamp;
    }

    public long getGmt() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public Data toWorkerData() {
        Data.Builder builder = new Data.Builder();
        builder.putString(KEY_WEATHER, weatherKey);
        builder.putDouble(KEY_LATITUDE, latitude);
        builder.putDouble(KEY_LONGITUDE, longitude);
        builder.putDouble(KEY_ALTITUDE, altitude);
        builder.putFloat(KEY_ACCURACY, accuracy);
        builder.putString(KEY_LOCATION_ID, locationId);
        builder.putLong(KEY_TIME, timestamp);
        builder.putLong(KEY_HOLD_FOR, intervalMillis);
        return builder.build();
    }

    /**
     * Always builds a plain SyviDexData, even when a ReportRequest was packed, since only the
     * field values travel.
     */
    public static SyviDexData fromWorkerData(Data data) {
        SyviDexData d = new SyviDexData();
        d.weatherKey = data.getString(KEY_WEATHER);
        d.latitude = data.getDouble(KEY_LATITUDE, Double.NaN);
        d.longitude = data.getDouble(KEY_LONGITUDE, Double.NaN);
        d.altitude = data.getDouble(KEY_ALTITUDE, Double.NaN);
        d.accuracy = data.getFloat(KEY_ACCURACY, Float.NaN);
        d.locationId = data.getString(KEY_LOCATION_ID);
        // A missing time or interval reads as 0, not NaN, because these fields are longs.
        d.timestamp = data.getLong(KEY_TIME, 0L);
        d.intervalMillis = data.getLong(KEY_HOLD_FOR, 0L);
        return d;
    }
}
