/*
 * Answers questions about the device and its system settings (permissions, location,
 * notifications, memory, screen and packages) and builds or starts the intents that open the
 * matching system screens. No method caches a result: each asks the given Context, a system
 * service, Build or Runtime when it runs. Many checks branch on the API level, and a feature
 * missing on an older release counts as granted or enabled. The settings openers fall back to the
 * app's details page when a more specific screen is missing on older releases or no activity
 * handles it.
 */
package app.alarms;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import app.config2.AppContextHolder;
import app.config2.Log2;

/**
 * Questions to the device and the system settings: permissions, location services,
 * notifications, memory, screen, installed packages; and the intents that open the system
 * screens.
 */
public final class DeviceUtils {
    /**
     * Computed once when the class loads; true on API 21 and later.
     */
    public static final boolean atLeastLollipop = Build.VERSION.SDK_INT >= 21;

    /** Location needs a runtime permission (API 23 on). */
    public static final boolean needsLocationPermission = Build.VERSION.SDK_INT >= 23;

    private DeviceUtils() {
    }

    // --- permissions ---

    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install, so any permission counts as held.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The user said "don't ask again": the permission is denied and the system would not show
     * its dialog any more.
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        // Before API 23 there is no runtime dialog to deny, so no permission is ever permanently
        // denied.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return !hasPermission(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission);
    }

    // --- location ---

    /** Location services are switched on (any provider). */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service reads as switched off instead of failing.
        if (lm == null) {
            return false;
        }
        // API 28 added one location switch; earlier releases are asked per provider, and GPS or
        // network being on is enough.
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The device has a location service at all. */
    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        List<String> providers = lm.getAllProviders();
        // A null or empty provider list means the device has no location service.
        return providers != null && !providers.isEmpty();
    }

    public static boolean hasLocationSupport(Context context) {
        PackageManager pm = context.getPackageManager();
        // The declared system feature is checked first; a device without it still counts if it
        // lists any location provider.
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION) || isLocationServiceAvailable(context);
    }

    public static void openLocationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // When no activity handles the location settings action, the app's details page opens
        // instead, so the call still lands on a settings screen.
        if (isIntentResolvable(activity, intent)) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(createAppDetailsIntent(activity));
        }
    }

    // --- notifications ---

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        // Before API 24 there is no app-level query, so notifications count as enabled.
        if (Build.VERSION.SDK_INT >= 24) {
            return nm.areNotificationsEnabled();
        }
        return true;
    }

    /** The channel exists and is not blocked (before API 26: notifications are on). */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        // Notifications turned off for the app block every channel, so the app-level switch is
        // checked first.
        if (!areNotificationsEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        // A channel not yet created counts as enabled; only one with IMPORTANCE_NONE counts as
        // blocked.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static void openAppNotificationSettings(Activity activity) {
        Intent intent;
        // Per-app notification settings exist from API 26; earlier, the app's details page takes
        // their place.
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The settings screen reads the target app from this extra.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = createAppDetailsIntent(activity);
        }
        activity.startActivity(intent);
    }

    public static void openChannelSettings(Activity activity, String channelId) {
        // Channels exist from API 26; earlier, the app-level notification screen opens, which
        // itself falls back to the details page.
        if (Build.VERSION.SDK_INT < 26) {
            openAppNotificationSettings(activity);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        activity.startActivity(intent);
    }

    // --- intents and packages ---

    /** The app's page in the system settings. */
    public static Intent createAppDetailsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI tells the details screen which app to show, here the caller's own
        // package.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /** Opens the system's alarm list. */
    public static Intent createAlarmIntent() {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // NEW_TASK lets this intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity matches, so callers can check
        // before starting.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the URL in the browser (or the app that handles it). */
    public static void openUrl(String url) {
        // The app context starts the intent, not an activity, which is why NEW_TASK is added.
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // A URL with no handler is logged and dropped, and the caller gets no exception.
            Log2.warn("DeviceUtils", "openUrl: no activity for " + url);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 stands for the case where the app's own package info could not be read.
            return -1;
        }
    }

    public static boolean isInstalledOnExternalStorage(Context context) {
        // Tests the application flag that records installation on external storage.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service the system reports; a match is by fully
        // qualified class name.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // --- the device ---

    public static boolean isEmulator() {
        // Null build fields become empty strings, so the string checks below can't throw.
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Any single marker in the fingerprint, model or product marks an emulator or test
        // runtime; a device matching none gives false.
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("robolectric")
                || model.contains("Emulator") || model.contains("Android SDK built for") || "robolectric".equals(Build.PRODUCT);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null power service reads as screen off; isInteractive is true while the device is
        // awake for the user.
        return pm != null && pm.isInteractive();
    }

    public static int getDeviceOrientation(Context context) {
        // The result is one of the Configuration ORIENTATION_* constants from the current resource
        // configuration.
        return context.getResources().getConfiguration().orientation;
    }

    /** The full size of the display, system bars included. */
    public static Point getRealScreenSize(Activity activity) {
        Point size = new Point();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRealSize includes the areas covered by system bars.
        display.getRealSize(size);
        return size;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // The navigation bar height is looked up by name among the framework's dimensions; id 0
        // means it is absent, and then 0 is returned.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Memory the app may still take: the heap limit less what is used, in bytes. */
    public static long getAvailableMemory() {
        Runtime rt = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap in use; for example, max 256 MB, total 64 MB
        // and free 16 MB give 48 MB used and 208 MB available.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public static float getAvailableMemoryMb() {
        // Bytes divided by 1024*1024 as a float: 218103808 bytes gives 208.0.
        return getAvailableMemory() / (1024f * 1024f);
    }

    /** The app's cache directory, the external one when there is one. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache is null when shared storage is unavailable; the internal cache is
        // then the fallback.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    public static SoundPool createSoundPool(int maxStreams, int streamType, int quality) {
        // From API 21 the stream type becomes legacy AudioAttributes; quality is used only by the
        // older constructor.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .build();
            return new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attributes).build();
        }
        return new SoundPool(maxStreams, streamType, quality);
    }

    /** A secret for the log: its first and last characters only. */
    public static String maskSecret(String secret) {
        if (secret == null) {
            return "null";
        }
        // Secrets of 8 characters or fewer are hidden entirely, because four characters at each
        // end would show all of them.
        if (secret.length() <= 8) {
            return "***";
        }
        // A 12-character secret shows its first four characters, then "...", then its last four.
        return secret.substring(0, 4) + "..." + secret.substring(secret.length() - 4);
    }
}
