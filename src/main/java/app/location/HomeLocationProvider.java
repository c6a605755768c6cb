package app.location;

import java.util.HashMap;
import java.util.Map;

import app.json2.JsonUtils;
import geo.EarthPosition;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * The device's own place: the last geo position (latitude, longitude, altitude, accuracy), the
 * location id it resolved to, when it was updated, and the landscape chosen for "#home".
 */
public class HomeLocationProvider {
    private final LocationManager manager;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double altitude = Double.NaN;
    private float accuracy = Float.NaN;
    private String locationId;
    private String landscapeId;
    private long updateTime;
    private long previousUpdateTime;
    private long changeTime;
    private boolean dirty;
    /**
     * Other string values kept in the home location's node (older versions stored provider ids
     * here); they are loaded and saved with the rest.
     */
    private final Map<String, String> strings = new HashMap<>();

    private static final java.util.Set<String> KNOWN_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "latitude", "longitude", "altitude", "accuracy", "locationId", "landscapeId", "updateTime",
            "previousUpdateTime", "changeTime"));

    public HomeLocationProvider(LocationManager manager) {
        this.manager = manager;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        dirty = true;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        dirty = true;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        dirty = true;
    }

    public boolean hasPosition() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    public EarthPosition getGeoInfo() {
        return hasPosition() ? new EarthPosition(latitude, longitude) : null;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        if (locationId != null ? locationId.equals(this.locationId) : this.locationId == null) return;
        this.locationId = locationId;
        dirty = true;
        manager.onHomeChanged();
    }

    /**
     * Season override of the home location (null = by date), which the location controller hands
     * to the moment.
     */
    public String getLocationName() {
        return getSeasonId();
    }

    public String getCountryId() {
        if (locationId == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(locationId);
        return info == null ? null : info.getCountryId();
    }

    public String getSeasonId() {
        if (locationId == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(locationId);
        return info == null ? null : info.getSeasonId();
    }

    /**
     * Season override of the home location (null = by date), kept on its location info.
     */
    public void setSeasonId(String id) {
        if (locationId == null) return;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(locationId);
        if (info == null) return;
        info.setSeasonId(id);
        dirty = true;
    }

    /**
     * Announces the changes of the home location's info and of the manager.
     */
    public void apply() {
        if (locationId != null) {
            LocationInfo info = LocationInfoCollection.INSTANCE.findById(locationId);
            if (info != null) info.apply();
        }
        manager.apply();
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
        dirty = true;
        manager.onHomeChanged();
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Setting a new update time keeps the former one as the previous update time.
     */
    public void setUpdateTime(long time) {
        previousUpdateTime = updateTime;
        updateTime = time;
        dirty = true;
    }

    public long getPreviousUpdateTime() {
        return previousUpdateTime;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long time) {
        changeTime = time;
        dirty = true;
    }

    /**
     * Writes the state to the location settings through the manager's repository and announces
     * the change; with auto location on, the device's place becomes the fixed home.
     */
    public void save() {
        flush();
        if (manager.isAutoLocation()) manager.setFixedHomeId2(locationId);
        manager.apply();
    }

    public void flush() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getString(String key) {
        return strings.get(key);
    }

    /**
     * Sets a string value of the node; null removes it.
     */
    public void setString(String key, String value) {
        if (value == null) {
            if (strings.remove(key) == null) return;
        } else {
            strings.put(key, value);
        }
        dirty = true;
    }

    public void saveToJson(Map<String, JsonElement> map) {
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            JsonUtils.INSTANCE.putString(map, entry.getKey(), entry.getValue());
        }
        if (!Double.isNaN(latitude)) JsonUtils.INSTANCE.putDouble(map, "latitude", latitude);
        if (!Double.isNaN(longitude)) JsonUtils.INSTANCE.putDouble(map, "longitude", longitude);
        if (!Double.isNaN(altitude)) JsonUtils.INSTANCE.putDouble(map, "altitude", altitude);
        if (!Float.isNaN(accuracy)) JsonUtils.INSTANCE.putFloat(map, "accuracy", accuracy);
        JsonUtils.INSTANCE.putString(map, "locationId", locationId);
        JsonUtils.INSTANCE.putString(map, "landscapeId", landscapeId);
        if (updateTime != 0) JsonUtils.INSTANCE.putLong(map, "updateTime", updateTime);
        if (previousUpdateTime != 0) JsonUtils.INSTANCE.putLong(map, "previousUpdateTime", previousUpdateTime);
        if (changeTime != 0) JsonUtils.INSTANCE.putLong(map, "changeTime", changeTime);
    }

    /**
     * Reads the geo location; when it has no position the last known one fills it.
     */
    public void loadFromJson(JsonObject geoLocation, JsonObject lastGeoLocation) {
        JsonObject json = geoLocation != null ? geoLocation : lastGeoLocation;
        if (json == null) return;
        latitude = JsonUtils.INSTANCE.getDouble(json, "latitude");
        longitude = JsonUtils.INSTANCE.getDouble(json, "longitude");
        if ((Double.isNaN(latitude) || Double.isNaN(longitude)) && lastGeoLocation != null && json != lastGeoLocation) {
            latitude = JsonUtils.INSTANCE.getDouble(lastGeoLocation, "latitude");
            longitude = JsonUtils.INSTANCE.getDouble(lastGeoLocation, "longitude");
        }
        altitude = JsonUtils.INSTANCE.getDouble(json, "altitude");
        accuracy = JsonUtils.INSTANCE.getFloatOr(json, "accuracy", Float.NaN);
        locationId = JsonUtils.INSTANCE.getString(json, "locationId");
        landscapeId = JsonUtils.INSTANCE.getString(json, "landscapeId");
        updateTime = JsonUtils.INSTANCE.getLong(json, "updateTime", 0L);
        previousUpdateTime = JsonUtils.INSTANCE.getLong(json, "previousUpdateTime", 0L);
        changeTime = JsonUtils.INSTANCE.getLong(json, "changeTime", 0L);
        strings.clear();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (KNOWN_KEYS.contains(entry.getKey())) continue;
            if (entry.getValue() instanceof JsonPrimitive && ((JsonPrimitive) entry.getValue()).isString()) {
                strings.put(entry.getKey(), ((JsonPrimitive) entry.getValue()).getContent());
            }
        }
        dirty = true;
    }

    @Override
    public String toString() {
        return "locationId=" + locationId + ", latitude=" + latitude + ", longitude=" + longitude
                + ", landscapeId=" + landscapeId;
    }
}
