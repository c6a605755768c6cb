/*
 * Sends analytics about how the app was opened and about the user's current setup.
 * trackExternalLink gets the referrer from the launch intent, first as a Uri extra and then as a
 * name string parsed into a Uri. It records an external visit only for web referrers and the
 * Google app. trackSettings reads location, provider, landscape, sound and alarm state from global
 * singletons and sends one event for each setting, plus a landscape user property. The constructor
 * and flush keep no state, so the public methods can be called in any order.
 */
package app.backstack;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import app.config2.Analytics;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.device2.Assertions;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.settings2.GeneralOptions;
import app.settings2.SoundOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import landscape.url.YoWindowPackages;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class AnalyticsTracker {

    public AnalyticsTracker(MainFragment home) {
    }

    /**
     * Prefers the EXTRA_REFERRER Uri, falls back to the EXTRA_REFERRER_NAME string, and returns
     * null when neither extra is present.
     */
    private Uri getReferrerUri(Intent intent) {
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer != null) {
            return referrer;
        }

        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public void trackExternalLink(Intent intent) {
        Uri uri = getReferrerUri(intent);
        // No referrer, or a referrer with no scheme, means nothing is tracked.
        if (uri == null) return;
        String scheme = uri.getScheme();
        if (scheme == null) return;
        if (scheme.equals("http") || scheme.equals("https")) {
            Map<String, String> map = new HashMap<>();
            map.put("source", "web");
            Analytics.trackEvent("external_link_visit", map);
            return;
        }
        // For android-app referrers the package name decides the outcome: the Google app is
        // reported, the app crawler is ignored, and any other package is not reported.
        if (scheme.equals("android-app")) {
            try {
                AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(uri);
                String packageId = androidAppUri.getPackageName();
                if ("com.google.android.googlequicksearchbox".equals(packageId)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("source", "Google app");
                    Analytics.trackEvent("external_link_visit", map);
                    return;
                }
                if ("com.google.appcrawler".equals(packageId)) {
                    return;
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                // A malformed android-app URI is reported to the error reporter along with the
                // URI, and no analytics event is sent.
                ErrorReporter.setKey("url", uri.toString());
                ErrorReporter.recordException(e);
            }
        }
    }

    public void flush() {
    }

    public void trackSettings() {
        LocationManager2 locationMan = HostController.getInstance().getModel().getLocationManager();
        boolean isAutoLocation = locationMan.isAutoLocation();
        Map<String, String> map = new HashMap<>();
        map.put("value", Boolean.toString(isAutoLocation));
        Analytics.trackEvent("geo_location", map);
        String homeId = locationMan.getHomeLocationId();
        LocationInfo info = LocationInfoCollection.getByIdOrThrow(homeId);
        if (info != null) {
            // The home location's provider ids for "current" and "forecast" are sent as two
            // separate events.
            String currentProviderId = locationMan.getProviderId(homeId, "current");
            Map<String, String> m = new HashMap<>();
            m.put("providerId", currentProviderId);
            Analytics.trackEvent("current_provider", m);
            String forecastProviderId = locationMan.getProviderId(homeId, "forecast");
            m = new HashMap<>();
            m.put("providerId", forecastProviderId);
            Analytics.trackEvent("forecast_provider", m);
            if (info.getStationInfo() != null) {
                Analytics.trackEvent("weather_station_selected", null);
            }
            Map<String, String> m2 = new HashMap<>();
            m2.put("value", Boolean.toString(GeneralOptions.isLandscapeWasSelected()));
            Analytics.trackEvent("was_landscape_selected", m2);
        }

        // The home landscape id comes from the resource holder; "#random" and an empty id are
        // treated as non-picture values below.
        String landscapeId = HostController.getInstance().getResourceHolder().localize("#home");
        boolean isVendorHosted = landscapeId.contains("scenery.vendor.example");

        int landscapeIndex = Arrays.asList(YoWindowPackages.knownPackages).indexOf(landscapeId);
        String wrappedLandscapeId = landscapeId;
        // A picture is any id that is not a known package, not "#random" and not empty. Such an id
        // is reported as "picture_vendor" when it contains the vendor host and as "picture"
        // otherwise, so raw picture ids stay out of the generic events.
        boolean isPicture = landscapeIndex == -1 && !"#random".equals(landscapeId) && !Assertions.isEqual(landscapeId, "");
        if (isPicture) {
            if (isVendorHosted) {
                wrappedLandscapeId = "picture_vendor";
            } else {
                wrappedLandscapeId = "picture";
            }
        }

        long activitySessionCount = GeneralOptions.getActivitySessionCount();
        // Only users with more than 30 sessions are counted, so a count of exactly 30 sends
        // nothing.
        if (activitySessionCount > 30) {
            Map<String, String> m3 = new HashMap<>();
            m3.put("id", wrappedLandscapeId);
            Analytics.trackEvent("landscapes_30_launches", m3);

            if (isPicture && isVendorHosted) {
                Map<String, String> m4 = new HashMap<>();
                m4.put("locationId", homeId);
                m4.put("landscapeId", landscapeId);
                Analytics.trackEvent("vendor_landscapes_30_launches", m4);
            }
        }
        // The user property is set on every call, whatever the session count.
        Analytics.setUserProperty("landscape", wrappedLandscapeId);
        {
            boolean on = SoundOptions.getVolume() > 0;

            Map<String, String> m5 = new HashMap<>();
            m5.put("on", Boolean.toString(on));
            Analytics.trackEvent("sound_on", m5);
        }

        // The alarms object is keyed by alarm name. If any alarm has enabled == 1 the result is
        // true; when the object is missing or empty, false is reported.
        JSONObject alarms = JsonUtil.getObject(Options.getRead().getJson(), "alarmClock/alarms");
        boolean isAlarmEnabled = false;
        if (alarms != null && alarms.names() != null) {
            JSONArray keys = alarms.names();
            int n = keys.length();
            for (int i = 0; i < n; i++) {
                JSONObject alarm = JsonUtil.getObject(alarms, (String)JsonUtil.getArrayItem(keys, i));
                if (JsonUtil.getInt(alarm, "enabled") == 1) {
                    isAlarmEnabled = true;
                }
            }
        }
        Map<String, String> m6 = new HashMap<>();
        m6.put("enabled", Boolean.toString(isAlarmEnabled));
        Analytics.trackEvent("alarm_clock_enabled", m6);
    }
}
