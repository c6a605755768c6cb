package app.config;

import app.location.LocationManager;

/**
 * Tells which landscape is shown for a location.
 */
public class LandscapeManager {
    public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";

    private final LocationManager locationManager;

    public LandscapeManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    private static boolean isLocationId(String id) {
        return id.startsWith("#") || id.startsWith("gn:") || id.matches("\\d+");
    }

    /**
     * The landscape id for a location id or alias ("#home"); a landscape id is returned as it is.
     * A location without its own landscape gets the default landscape.
     */
    public String resolveLandscapeId(String id) {
        if (id == null) return null;
        if (!isLocationId(id)) return id;
        String landscapeId = locationManager.getLocationLandscapeId(id);
        if (landscapeId == null || landscapeId.startsWith("#")) return DEFAULT_LANDSCAPE_ID;
        return landscapeId;
    }

    public String format(String locationId) {
        return resolveLandscapeId(locationId);
    }

    public String findLandscapeIdForLocation(String locationId) {
        return resolveLandscapeId(locationId);
    }

    public String resolveLocation(String locationId) {
        return resolveLandscapeId(locationId);
    }
}
