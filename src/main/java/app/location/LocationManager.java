package app.location;

import java.util.ArrayList;
import java.util.HashMap;

import app.config2.Log2;
import app.location2.WorkerLocationInfoDownloader;
import app.weather.WeatherRecord;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ValueEvent;
import weather.WeatherManager;
import weather.WeatherRequest;

/**
 * The locations of the app: the home location (a fixed one, or the place the device is in,
 * "#home"), the selected location, the recent locations and the ip-detected location.
 * Changes are collected and announced once by {@link #apply()} through {@link #onChange}
 * (a ValueEvent carrying a {@link LandscapeItem}).
 */
public class LocationManager {
    public static final String HOME = "#home";

    /**
     * The built-in location that is always registered (see LocationLoadTask).
     */
    public static final String DEFAULT_HOME_ID = "gn:2640729";

    public static boolean debug = false;

    /**
     * Dispatches ValueEvent&lt;LandscapeItem&gt; after changes are applied.
     */
    public final EventDispatcher<Event> onChange = new EventDispatcher<>();

    private boolean enabled = false;
    private boolean autoLocation = false;
    private String fixedHomeId;
    private String homeId = HOME;
    private final HomeLocationProvider homeProvider = new HomeLocationProvider(this);
    private LocationIdHolder ipLocationInfo;
    private boolean ipLocationPending;
    private ArrayList<String> recentLocations = new ArrayList<>();
    private final HashMap<String, LocationManager2.RecentLocation> recentLocationMap = new HashMap<>();
    private WorkerLocationInfoDownloader observer;
    private final LocationManagerProperties properties = new LocationManagerProperties();
    private LandscapeItem pendingDelta;
    private boolean loaded;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LocationManagerProperties getProperties() {
        return properties;
    }

    /**
     * Called once the stored locations are loaded: enables writes and tells listeners.
     */
    public void afterLoad() {
        loaded = true;
        enabled = true;
        requireDelta().flag = true;
        apply();
    }

    public boolean isLoaded() {
        return loaded;
    }

    // ---------------- home ----------------

    /**
     * True when "#home" follows the device's position.
     */
    public boolean isAutoLocation() {
        return autoLocation;
    }

    public void setAutoLocation(boolean value) {
        if (autoLocation == value) return;
        autoLocation = value;
        requireDelta().markHome();
    }

    public String getFixedHomeId() {
        return fixedHomeId;
    }

    public boolean hasFixedHome() {
        return fixedHomeId != null;
    }

    /**
     * Sets the home location to a fixed location id, or null to make the home follow the device.
     */
    public void setFixedHomeId2(String id) {
        String normalized = LocationIds2.INSTANCE.normalizeIdOrNull(id);
        if (normalized == null ? fixedHomeId == null : normalized.equals(fixedHomeId)) return;
        fixedHomeId = normalized;
        if (normalized != null) {
            // The home is not kept among the recent locations.
            recentLocations.remove(normalized);
            recentLocationMap.remove(normalized);
        }
        requireDelta().markHome();
    }

    public HomeLocationProvider getHomeProvider() {
        return homeProvider;
    }

    public HomeLocationProvider getGeoLocation() {
        return homeProvider;
    }

    void onHomeChanged() {
        requireDelta().markHome();
    }

    /**
     * The location id "#home" stands for: the fixed home, else the place the device is in.
     */
    public String resolveHomeId() {
        if (fixedHomeId != null) return fixedHomeId;
        String id = homeProvider.getLocationId();
        if (id != null) return LocationIds2.INSTANCE.normalizeIdOrNull(id);
        if (ipLocationInfo != null && ipLocationInfo.getLocationId() != null) {
            return LocationIds2.INSTANCE.normalizeIdOrNull(ipLocationInfo.getLocationId());
        }
        return null;
    }

    public String getHomeLocationId() {
        return resolveHomeId();
    }

    // ---------------- selection ----------------

    /**
     * The selected location id, possibly "#home".
     */
    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String id) {
        if (id == null ? homeId == null : id.equals(homeId)) return;
        homeId = id;
        requireDelta().markSelection();
    }

    public String getSelectedId() {
        return homeId;
    }

    public void selectLocation(String id) {
        select(id, HOME.equals(id));
    }

    /**
     * Selects a location; a real id is also put first among the recent locations.
     */
    public void select(String id, boolean isHome) {
        String target = isHome ? HOME : id;
        setHomeId(target);
        if (!isHome) {
            String resolved = resolveId(id);
            if (resolved != null && !resolved.equals(fixedHomeId)) addRecent(resolved);
        }
    }

    public void switchLocation(String id, boolean addToRecents) {
        setHomeId(id);
        if (addToRecents && !HOME.equals(id)) {
            String resolved = resolveId(id);
            if (resolved != null && !resolved.equals(fixedHomeId)) addRecent(resolved);
        }
        apply();
    }

    public boolean isGeoLocationSelected() {
        return HOME.equals(homeId) && autoLocation;
    }

    /**
     * Turns an id or alias ("#home") into a location id; null when "#home" is not known yet.
     */
    public String resolveId(String id) {
        if (id == null) return null;
        if (HOME.equals(id)) return resolveHomeId();
        return LocationIds2.INSTANCE.normalizeIdOrNull(id);
    }

    public String resolveAlias(String id) {
        return resolveId(id);
    }

    public String resolveHomeIdOrSelf(String id) {
        return resolveId(id);
    }

    /**
     * The id of the city for a district, otherwise the id itself.
     */
    public String resolveCityId(String id) {
        String resolved = resolveId(id);
        if (resolved == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(resolved);
        if (info == null) return resolved;
        return info.getCityOrSelf().getId();
    }

    /**
     * The location whose weather providers apply to id (the city of a district).
     */
    public String resolveProviderId(String id) {
        return resolveCityId(id);
    }

    /**
     * The provider set for requestId ("current"/"forecast") on the location whose weather
     * settings apply to id; null when none is set (the default provider is used).
     */
    public String getProviderId(String id, String requestId) {
        String infoId = resolveProviderId(id);
        if (infoId == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(infoId);
        return info == null ? null : info.getProviderId(requestId);
    }

    public String findCurrentInfoId() {
        return resolveId(homeId);
    }

    /**
     * The id of the location info holding the weather settings of the given location.
     */
    public String findCurrentInfoId(String id) {
        return resolveProviderId(id);
    }

    /**
     * The id of the location info that keeps the landscape, season and name chosen for the
     * location.
     */
    public String getLandscapeIdFor(String id) {
        return resolveId(id);
    }

    /**
     * Landscape chosen for the location; "#home" without its own landscape takes the one
     * chosen for the device's place.
     */
    public String getLocationLandscapeId(String id) {
        String resolved = resolveId(id);
        if (resolved == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(resolved);
        String landscape = info == null ? null : info.getLandscape();
        if (landscape == null && HOME.equals(id)) landscape = homeProvider.getLandscapeId();
        return landscape;
    }

    // ---------------- weather ----------------

    /**
     * The weather provider chosen for the location and request ("current", "forecast"), else the
     * one chosen for all locations; null when neither is chosen (the server picks).
     */
    public String resolveCacheKey(String id, String requestId) {
        String resolved = resolveProviderId(id);
        if (resolved == null) return null;
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(resolved);
        String key = info == null ? null : info.getProviderId(requestId);
        return key != null ? key : WeatherManager.getSelectedProviderId(requestId);
    }

    /**
     * The provider for the location and request, else the effective provider of the request (the
     * one chosen for all locations, else the first home's, else the default).
     */
    public String cacheKeyFor(String id, String requestId) {
        String key = resolveCacheKey(id, requestId);
        return key != null ? key : WeatherManager.getEffectiveProviderId(requestId);
    }

    /**
     * A current weather request asks for the station chosen for the location, if any.
     */
    public WeatherRequest createRequest(String id, String requestId, String extraKey) {
        String resolved = resolveId(id);
        if (resolved == null) throw new IllegalStateException("location id can't be resolved, id=" + id);
        String cacheKey = extraKey != null ? extraKey : resolveCacheKey(id, requestId);
        WeatherRequest request = new WeatherRequest(resolved, requestId, cacheKey);
        LocationInfo info = LocationInfoCollection.INSTANCE.findById(resolveProviderId(id));
        WeatherStation station = info == null ? null : info.getStationInfo();
        if (extraKey == null && "current".equals(requestId) && station != null) request.setStationId(station.getId());
        return request;
    }

    public WeatherRequest createRequest(String id, String requestId) {
        return createRequest(id, requestId, null);
    }

    /**
     * The weather kept for the home location (the device's place when it is "#home"), read from
     * the weather cache; the callback gets null when the home cannot be resolved or nothing is
     * cached, and the caller then loads the weather itself. With isTransient the home is
     * resolved as the device's place even while another location is selected.
     */
    public void requestBestWeather(boolean isTransient, String requestId, WeatherRecord.RecordCallback callback) {
        String id = isTransient ? resolveHomeId() : resolveId(getSelectedId());
        if (id == null) {
            callback.onRecordReady(null);
            return;
        }
        WeatherManager.INSTANCE.getRepository().requestWeather(createRequest(id, requestId), callback);
    }

    // ---------------- ip location ----------------

    public LocationIdHolder getIpLocationInfo() {
        return ipLocationInfo;
    }

    public void setIpLocationInfo(LocationIdHolder info) {
        ipLocationInfo = info;
        ipLocationPending = false;
        requireDelta().markHome();
    }

    public boolean isIpLocationPending() {
        return ipLocationPending;
    }

    public void requestIpLocation() {
        ipLocationPending = true;
    }

    /**
     * Starts a location info download without id or coordinates, which the location server
     * answers with the location of the device's ip address; the caller listens for its finish.
     */
    public LocationInfoDownloadTask startIpLocationDetect() {
        LocationInfoDownloadTask task = createIpLocationTask();
        task.start();
        return task;
    }

    /**
     * The same download, not started yet, for a caller that runs it in its own task group.
     */
    public LocationInfoDownloadTask createIpLocationTask() {
        return new LocationInfoDownloadTask(new app.config2.CommentLink());
    }

    /**
     * The location detected for the device (by position or ip) becomes the home location.
     */
    public void applyDetectedLocation(LocationInfo info) {
        if (info == null) return;
        homeProvider.setLocationId(info.getId());
        if (fixedHomeId == null) setHomeId(HOME);
        setFixedHomeId2(info.getId());
    }

    /**
     * Downloads the location info for new device positions; set by the host.
     */
    public WorkerLocationInfoDownloader getObserver() {
        return observer;
    }

    public void setObserver(WorkerLocationInfoDownloader observer) {
        this.observer = observer;
    }

    /**
     * Forgets the fixed home and the selection, so "#home" (the device's place, or the built-in
     * default location) is used again.
     */
    public void resetToDefaultHome() {
        setFixedHomeId2(null);
        setHomeId(HOME);
        if (homeProvider.getLocationId() == null && resolveHomeId() == null) {
            homeProvider.setLocationId(DEFAULT_HOME_ID);
        }
        apply();
    }

    /**
     * Back to the state of a fresh install: no recent locations, and "#home" selected with no
     * fixed home (resetToDefaultHome). The promo recorder starts from it.
     */
    public void reset() {
        recentLocations.clear();
        recentLocationMap.clear();
        requireDelta().markRecents();
        resetToDefaultHome();
    }

    // ---------------- recent locations ----------------

    public ArrayList<String> getRecentLocations() {
        return recentLocations;
    }

    public void setRecentLocations(ArrayList<String> list) {
        recentLocations = list;
        requireDelta().markRecents();
    }

    public HashMap<String, LocationManager2.RecentLocation> getRecentLocationMap() {
        return recentLocationMap;
    }

    /**
     * Puts a location first among the recent locations (favorites stay ahead).
     */
    public void addRecent(String id) {
        String normalized = LocationIds2.INSTANCE.normalizeIdOrNull(id);
        if (normalized == null) return;
        LocationManager2.RecentLocation recent = recentLocationMap.get(normalized);
        recentLocations.remove(normalized);
        if (recent == null) {
            recent = new LocationManager2.RecentLocation(false);
            recentLocationMap.put(normalized, recent);
        }
        int index = 0;
        if (!recent.isFavorite) {
            while (index < recentLocations.size()) {
                LocationManager2.RecentLocation r = recentLocationMap.get(recentLocations.get(index));
                if (r == null || !r.isFavorite) break;
                index++;
            }
        }
        recentLocations.add(index, normalized);
        requireDelta().markRecents();
    }

    public void removeRecent(String id) {
        String normalized = LocationIds2.INSTANCE.normalizeIdOrNull(id);
        if (normalized == null) return;
        if (recentLocations.remove(normalized)) {
            recentLocationMap.remove(normalized);
            requireDelta().markRecents();
        }
    }

    public void notifyRecentsChanged() {
        requireDelta().markRecents();
    }

    // ---------------- changes ----------------

    private LandscapeItem requireDelta() {
        if (pendingDelta == null) pendingDelta = new LandscapeItem();
        return pendingDelta;
    }

    public void invalidate() {
        requireDelta();
    }

    /**
     * Announces the collected changes.
     */
    public void apply() {
        LandscapeItem delta = pendingDelta;
        if (delta == null) return;
        pendingDelta = null;
        if (debug) Log2.log("LocationManager.apply(), " + delta);
        onChange.dispatch(new ValueEvent(delta));
    }

    public void flushPendingUpdate() {
        apply();
    }

    @Override
    public String toString() {
        return "selected=" + homeId + ", fixedHome=" + fixedHomeId + ", auto=" + autoLocation
                + ", home=" + homeProvider + ", recents=" + recentLocations;
    }
}
