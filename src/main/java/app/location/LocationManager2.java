package app.location;

import android.content.Context;

import java.util.Locale;

import rs.lib.mp.event.ValueEvent;

/**
 * The app's location manager: the location model ({@link LocationManager}) with its geo
 * location monitor and its store.
 */
public class LocationManager2 extends LocationManager {
    public static boolean debug = false;

    private static LocationManager2 instance;

    private GeoLocationMonitor geoLocationMonitor;
    private LocationRepository repository;

    public LocationManager2() {
        instance = this;
    }

    /**
     * The manager created by the host, or a new one.
     */
    public static synchronized LocationManager2 getInstance(Context context) {
        if (instance == null) instance = new LocationManager2();
        return instance;
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        if (geoLocationMonitor == null) geoLocationMonitor = new GeoLocationMonitor(this);
        return geoLocationMonitor;
    }

    /**
     * Loads the stored locations; created by {@link #start()}.
     */
    public LocationLoadTask persistence;

    /**
     * Starts loading the stored locations.
     */
    public void start() {
        if (persistence != null) return;
        persistence = new LocationLoadTask(this);
    }

    /**
     * Loads the weather of the location for the request ("current" or "forecast") right away,
     * unless a load of the same request is already running.
     */
    public void requestWeatherNow(String id, String requestId) {
        weather.WeatherRequest request = createRequest(id, requestId);
        if (weather.WeatherManager.hasActiveTask(request.getLocationId(), requestId, request.getCacheKey())) return;
        new weather.WeatherLoadTask(request).start();
    }

    /**
     * Once the stored locations are loaded (the manager enabled), the store follows the location
     * infos and writes the home, auto location, selection and recents whenever they change.
     */
    @Override
    public void afterLoad() {
        super.afterLoad();
        LocationRepository store = getRepository();
        store.listen();
        store.setReady(true);
        onChange.add(e -> {
            if (((LandscapeItem) ((ValueEvent) e).getValue()).changed()) store.markRecentLocationsDirty();
        });
    }

    public LocationRepository getRepository() {
        if (repository == null) repository = new LocationRepository(this);
        return repository;
    }

    /**
     * A recent location entry; favorites are listed first.
     */
    public static class RecentLocation {
        public boolean isFavorite;

        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public boolean isFavorite() {
            return isFavorite;
        }
    }

    /**
     * Coordinate in the form the servers take: 4 decimals, dot separator.
     */
    public static String formatCoordinate(double value) {
        return formatNumber(value);
    }

    public static String formatLatitude(double value) {
        return formatNumber(value);
    }

    public static String formatLongitude(double value) {
        return formatNumber(value);
    }

    public static String formatNumber(double value) {
        if (Double.isNaN(value)) return null;
        String s = String.format(Locale.US, "%.4f", value);
        // trailing zeros are cut: 51.7500 -> 51.75
        if (s.indexOf('.') != -1) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
