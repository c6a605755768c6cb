/*
 * Builds support emails. buildReport writes a one-line subject covering app version and edition,
 * device, location, weather providers, server, notifications, session count, landscape and
 * coordinates. sendDetailedReport adds a diagnostic body with device metrics, GL info, an optional
 * log, location dumps and the options JSON. sendSupportEmail adds a short localized prompt
 * instead. Both send a mailto ACTION_SENDTO intent through a chooser and show a toast when no
 * email client exists.
 */
package app.backstack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import app.alarms.DeviceUtils;
import app.config.AppRegistry;
import app.config.StoreType;
import app.config.TrialState;
import app.config2.AppState;
import app.config2.DensityBuckets;
import app.core.HostController;
import app.core.RandomLandscapeResolver;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatter;
import app.datetime.TimeUtils;
import app.device.DeviceInfo;
import app.device2.Assertions;
import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.main.AppBase;
import app.config2.Log2;
import app.location.HomeLocationProvider;
import app.settings2.GeneralOptions;
import app.settings2.NotificationOptions;
import app.state.ToggleState;
import landscape.url.LandscapeUrls;
import rs.lib.json.JsonUtil;
import server.ServerConfig;

import java.util.Calendar;
import java.util.Locale;

import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class ReportSender {
    private final MainFragment home;

    public ReportSender(MainFragment home) {
        this.home = home;
    }

    private String buildReport(String reportName) {
        String version;
        try {
            version = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.logException(e);
            // When the package lookup fails, the version is "?".
            version = "?";
        }
        LocationController locationController = getPanel().getModel().getLocation();
        String selectedLocationId = locationController.getSelectedId();
        // The main-info location supplies the name, auto flag and station; the selected location
        // supplies the providers and the landscape.
        String locationId = locationController.getMainInfoId();
        LocationInfo locationInfo = LocationInfoCollection.getByIdOrThrow(locationId);
        String locationName = locationInfo.getFullName();
        TrialState trialState = AppRegistry.INSTANCE.getTrialState();
        String edition;
        if (AppRegistry.isFree()) {
            edition = "f";
        } else {
            edition = "u";
        }
        // Example: a free build with an active trial gives "fs", and an unlocked build without a
        // trial gives "u".
        String editionLabel = trialState.isTrialActive() ? edition + "s" : edition;
        String title = Localization.translate("YoWindow Report") + " "
                + version + editionLabel + " "
                + Build.MANUFACTURER + ","
                + Build.MODEL + " A"
                + Build.VERSION.RELEASE + " "
                + locationId + " "
                + locationName;
        if (locationInfo.isAuto()) {
            title += " auto";
        }
        if (AppRegistry.store == StoreType.HUAWEI) {
            title += " hms";
        }
        if (ToggleState.isEnabled()) {
            title += " ilocked";
        }
        String provider = null;
        LocationManager2 locationMan = HostController.getInstance().getModel().getLocationManager();
        String currentProviderId = locationMan.getProviderId(selectedLocationId, "current");
        String forecastProviderId = locationMan.getProviderId(selectedLocationId, "forecast");
        // When both providers are foreca, or forecast is foreca and current is foreca-nowcasting,
        // only that name is added. Otherwise, for example with current "x" and forecast "y", the
        // title gets " forecast=y  current=x".
        if ("foreca".equals(forecastProviderId)) {
            if ("foreca".equals(currentProviderId)) {
                provider = " foreca";
            } else if ("foreca-nowcasting".equals(currentProviderId)) {
                provider = " foreca-nowcasting";
            }
        }
        if (provider == null) {
            provider = currentProviderId != null ? "  current=" + currentProviderId : " ";
            if (forecastProviderId != null) {
                title += " forecast=" + forecastProviderId;
            }
        }
        if (provider != null) {
            title += provider;
        }
        if (locationInfo.getStationInfo() != null) {
            title += " station=" + locationInfo.getStationInfo().getId();
        }
        title += " " + ServerConfig.getServerHost();
        if (DeviceUtils.isInstalledOnExternalStorage(getHostActivity())) {
            title += " SD";
        }
        // "!t" is added when notifications are off overall or the temperature notification is off.
        boolean isNoTempNotification = !NotificationOptions.isNotificationsEnabled() || !NotificationOptions.isTemperatureNotificationEnabled();
        if (isNoTempNotification) {
            title += " !t";
        }
        title += " n=" + GeneralOptions.getActivitySessionCount();
        RandomLandscapeResolver resourceHolder = HostController.getInstance().getResourceHolder();
        String name = resourceHolder.localize(selectedLocationId);
        String resolvedName = resourceHolder.resolveNullableId(name);
        // The default village landscape is left out. "#random" shows the id part it resolved to,
        // landscape URLs show "#" plus their id part, and any other id shows its manifest name or
        // "picture landscape".
        if (!Assertions.isEqual(name, "com.yowindow.village")) {
            String landscapePart;
            if ("#random".equals(name)) {
                landscapePart = "#random/" + LandscapeUrls.extractIdPart(resolvedName);
            } else if (LandscapeUrls.isLandscapeUrl(resolvedName)) {
                landscapePart = "#" + LandscapeUrls.extractIdPart(resolvedName);
            } else {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(resolvedName);
                landscapePart = (landscapeInfo != null && landscapeInfo.getManifest() != null) ? landscapeInfo.getManifest().getName() : "picture landscape";
            }
            title += " " + landscapePart;
        }
        // Coordinates use four decimals and Locale.US, so the separator is always a dot.
        if (locationMan.isAutoLocation()) {
            HomeLocationProvider geoLocation = locationMan.getHomeProvider();
            title += " " + String.format(Locale.US, "%.4f", geoLocation.getLatitude()) + ","
                    + String.format(Locale.US, "%.4f", geoLocation.getLongitude());
        }
        return title;
    }

    private Activity getHostActivity() {
        return home.getActivity();
    }

    private AppBase getPanel() {
        return home.getRootController();
    }

    public void sendDetailedReport() {
        LocationManager2 locationMan = HostController.getInstance().getModel().getLocationManager();
        String locationId = getPanel().getModel().getLocation().getMainInfoId();
        LocationInfo locationInfo = LocationInfoCollection.getByIdOrThrow(locationId);
        String title = buildReport("Android detailed report");
        Calendar localCalendar = Calendar.getInstance(Locale.getDefault());
        int dstOffset = localCalendar.get(Calendar.DST_OFFSET);
        DateFormatter clockFormatter = ClockFormatter.getInstance();
        long now = TimeUtils.currentTimeMillis();
        TimeUtils.applyTimeOffset(now, locationInfo.getTimeOffsetHours());
        clockFormatter.setTime(now);
        int minutes = (int)Math.floor(now / 60000);
        int second = minutes % 60;
        // Only the screen size bits are kept: 1 to 4 for small through xlarge, or 0 when
        // undefined.
        int uiMode = getHostActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String message = "\n"
                + "store=" + AppRegistry.store + "\n"
                + "sdk_int=" + Build.VERSION.SDK_INT + "\n"
                + "serverUrl=" + ServerConfig.INSTANCE.getServerUrl() + "\n"
                + "\n"
                + "density=" + DeviceInfo.getDensity()
                + ", screenLayoutSize=" + uiMode
                + ", dpi=" + DeviceInfo.getDensityDpi()
                + ", dpiId=" + DensityBuckets.instance.getDpiNames()[DeviceInfo.dpiIndex]
                + ", screen: " + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight()
                + ", clientId: " + GeneralOptions.getString2("client_id")
                +"\n\n\n";
        message += home.getRootController().glInfo;
        // The log is included only when AppState.enabled. A log longer than 100000 characters
        // keeps its last 100000, prefixed with "[cut]"; for example, 150000 characters keep
        // characters 50000 to 150000.
        if (AppState.enabled) {
            String log = AppState.label;
            if (log.length() > 100000) {
                int start = log.length() - 100000;
                if (start < 0) {
                    start = 0;
                }
                log = "[cut]" + log.substring(start, start + 100000);
            }
            message += "\n" + "log..." + "\n" + log;
        }
        message += "LocationManager...\n" + locationMan.toString();
        message += "Locations...\n" + LocationInfoCollection.INSTANCE.toString();
        message += JsonUtil.toPrettyString(Options.getRead().getJson());
        // ACTION_SENDTO with a mailto: Uri limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            home.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSupportEmail() {
        String title = buildReport("YoWindow Report");
        String text = Localization.translate("YoWindow Weather") + "\n"
                + Localization.translate("What exactly went wrong?") + " "
                + Localization.translate("We need a maximum of details.") + "\n";

        String languageCode = Localization.toLanguageCode(Localization.getLanguage());
        // Users whose language is not English or Russian get an English note about which languages
        // support replies in.
        boolean isEnOrRu = Assertions.isEqual(languageCode, "en") || Assertions.isEqual(languageCode, "ru");
        if (!isEnOrRu) {
            text += "We speak English and Russian.\n";
        }
        text += "\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            home.startActivity(Intent.createChooser(intent, Localization.translate("Send mail") + "..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
