package app.task;

import android.location.Location;

/**
 * A location fix: where the device is (latitude, longitude), how accurate (meters), when
 * (epoch ms) and from which provider. It can also carry the landscape chosen for the geo
 * location.
 */
public class GeoLocation {
    private final Location location;
    private String landscapeId;

    public GeoLocation(Location location) {
        this.location = location;
    }

    public GeoLocation(double latitude, double longitude) {
        this.location = new Location("manual");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public long getTime() {
        return location.getTime();
    }

    public String getProvider() {
        return location.getProvider();
    }

    /**
     * The platform fix this location was made from.
     */
    public Location platformLocation() {
        return location;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @Override
    public String toString() {
        return "GeoLocation(" + getLatitude() + ", " + getLongitude() + ", accuracy=" + getAccuracy()
                + ", provider=" + getProvider() + ", time=" + getTime() + ")";
    }
}
