package app.device;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import rs.lib.mp.event.Signal;

/**
 * What the app knows about the device: screen size and density, form factor (phone, tablet, TV,
 * desktop), memory class and a few maker quirks. Filled once by {@link #init(Context)} when the
 * app starts; the fields are read everywhere.
 */
public final class DeviceInfo {
    /** Density scales of the dpi buckets ldpi..xxxhdpi (see app.config2.DensityBuckets). */
    private static final float[] BUCKET_SCALES = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};

    // form factor
    public static boolean isPhone = true;
    public static boolean isTablet = false;
    public static boolean isLargeTablet = false;
    public static boolean isTv = false;
    public static boolean isDesktop = false;
    public static boolean isFoldable = false;
    public static boolean isTouch = true;
    public static boolean hasFocusNavigation = false;
    public static boolean isPhoneLayout = true;

    // screen
    public static float density = 1f;
    public static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
    /** Index of the dpi bucket (0 ldpi .. 5 xxxhdpi). */
    public static int dpiId = 1;
    public static int dpiIndex = 1;
    public static boolean isHires = false;
    public static boolean isSmallScreen = false;
    public static boolean isCompact = false;
    public static boolean isCompactScreen = false;
    public static boolean isLargeScreen = false;
    public static boolean isExtraLargeScreen = false;
    public static boolean isLandscape = false;
    public static boolean forcePortraitLayout = false;
    /** The UI mode of the GL UI: 1 phone, 2 tablet, 3 TV. */
    public static int uiMode = 1;
    /** Touch slop in pixels. */
    public static float touchSlop = 8f;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int smallestScreenWidthDp = 0;

    // memory and rendering quality
    /** Low-memory device: heavy extras are left out. */
    public static boolean isLimited = false;
    public static boolean isRestricted = false;
    public static boolean isReducedMode = false;
    public static boolean isLegacyDevice = false;
    /** 0 (lowest) .. 4 (highest). */
    public static int qualityLevel = 2;

    // makers and builds
    public static boolean isAmazon = false;
    public static boolean isMiui = false;
    /** The store page is opened by URL rather than by the store app (devices without Play). */
    public static boolean preferStoreUrl = false;
    /** A development device (emulator / test build): background jobs stay quiet. */
    public static boolean isDevelopment = false;
    /** The device can run the background updates. */
    public static boolean isAvailable = true;
    /** The home screen can show the live wallpaper. */
    public static boolean useWallpaper = true;
    /** Demo device (shop display): taps on extras are ignored. */
    public static boolean d = false;

    /** Dispatched with the new value when the TV status changes. */
    public static final Signal<Boolean> tvStatus = new Signal<>();
    public static final Signal<Boolean> tvStatusEvent = tvStatus;

    private static boolean initialized = false;

    private DeviceInfo() {
    }

    /** Reads the device properties; called once at the start. */
    public static synchronized void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        dpiId = computeDpiId(context);
        dpiIndex = dpiId;
        isHires = dpiId >= 3;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Configuration config = context.getResources().getConfiguration();
        int sizeClass = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isSmallScreen = sizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL;
        isLargeScreen = sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        isExtraLargeScreen = sizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        int smallestWidthDp = config.smallestScreenWidthDp;
        smallestScreenWidthDp = smallestWidthDp;
        isCompactScreen = smallestWidthDp > 0 && smallestWidthDp < 360;
        isCompact = isCompactScreen;
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        PackageManager pm = context.getPackageManager();
        isTv = detectTv(context);
        isTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        isDesktop = pm.hasSystemFeature("org.chromium.arc.device_management") || pm.hasSystemFeature("android.hardware.type.pc");
        isFoldable = Build.VERSION.SDK_INT >= 30 && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
        isTablet = !isTv && (smallestWidthDp >= 600 || isLargeScreen);
        isLargeTablet = isTablet && (smallestWidthDp >= 720 || isExtraLargeScreen);
        isPhone = !isTv && !isTablet;
        isPhoneLayout = isPhone;
        hasFocusNavigation = isTv || !isTouch;
        uiMode = detectUiMode(context);

        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        isAmazon = manufacturer.equals("amazon");
        isMiui = manufacturer.equals("xiaomi");
        preferStoreUrl = isAmazon;
        isLegacyDevice = Build.VERSION.SDK_INT < 21;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowRam = am != null && am.isLowRamDevice();
        isLimited = lowRam;
        isRestricted = lowRam;
        isReducedMode = lowRam;
        qualityLevel = lowRam ? 0 : Math.min(4, Math.max(1, dpiId));
        useWallpaper = !isTv && pm.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The dpi bucket whose scale is nearest to the screen density. */
    public static int computeDpiId(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        int best = 0;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < BUCKET_SCALES.length; i++) {
            float diff = Math.abs(BUCKET_SCALES[i] - d);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    private static boolean detectTv(Context context) {
        UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** The GL UI mode for the device: 3 TV, 2 tablet, 1 phone. */
    public static int detectUiMode(Context context) {
        if (isTv || detectTv(context)) {
            return 3;
        }
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return 2;
        }
        return 1;
    }

    /** Sets the TV status; listeners hear about a change. */
    public static void setTv(boolean value) {
        if (isTv == value) {
            return;
        }
        isTv = value;
        if (value) {
            isPhone = false;
            isTablet = false;
        } else {
            isTablet = smallestScreenWidthDp >= 600 || isLargeScreen;
            isPhone = !isTablet;
        }
        uiMode = value ? 3 : smallestScreenWidthDp >= 600 ? 2 : 1;
        hasFocusNavigation = isTv || !isTouch;
        tvStatus.dispatch(value);
    }

    public static float getDensity() {
        return density;
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    public static float getTouchSlop() {
        return touchSlop;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int screenWidth() {
        return screenWidth;
    }

    public static int screenHeight() {
        return screenHeight;
    }

    public static int getWidth() {
        return screenWidth;
    }

    public static int getHeight() {
        return screenHeight;
    }

    /** The Java heap and the device memory, for logs and error reports. */
    public static String getMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        StringBuilder sb = new StringBuilder();
        sb.append("heap used=").append((rt.totalMemory() - rt.freeMemory()) / mb).append("MB");
        sb.append(", total=").append(rt.totalMemory() / mb).append("MB");
        sb.append(", max=").append(rt.maxMemory() / mb).append("MB");
        sb.append(", limited=").append(isLimited);
        return sb.toString();
    }
}
