/*
 * Reads and writes developer switches kept in the "debug" node of the app options. Parallax tuning
 * lives in a nested "debug/parallax" node handled by ParallaxSettings. Getters fetch the node from
 * the read-only options and fall back to a fixed default when a key is missing. Setters fetch the
 * node with write set, store the value and mark the writable options invalid. Fetching a writable
 * node also posts a second invalidation to the thread controller, so that one runs later on the
 * controller thread while the setter's own call runs at once on the calling thread.
 */
package app.settings2;

import app.config.AppRegistry;
import app.config.StoreType;
import app.config2.DebugFlags;
import core.AppContext;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.mp.pixi.Matrix2;

import yo.lib.model.repository.Options;

public class DebugSettings {

    public static boolean isCheckFlag() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "c", false);
    }

    public static String getLocationService() {
        JSONObject debugNode = getDebugNode(false);
        // The default depends on the store build: the HUAWEI store type gives "huawei_fused" and
        // every other store gives "google_fused". A stored value overrides either default.
        String defaultLocationService = AppRegistry.store.equals(StoreType.HUAWEI) ? "huawei_fused" : "google_fused";
        return JsonUtil.getStringOr(debugNode, "location_service", defaultLocationService);
    }

    public static int getMinimalHoursToFillScreen() {
        JSONObject debugNode = getDebugNode(false);
        // Returns 15 until a value has been stored.
        return JsonUtil.getIntOr(debugNode, "minimal_hours_to_fill_screen", 15);
    }

    /**
     * With write false the read-only options are used. With write true the node is fetched from
     * the writable options and an invalidation is queued on the controller thread rather than run
     * inline.
     */
    private static JSONObject getDebugNode(boolean write) {
        JSONObject o = Options.geti(write).getJson();

        JSONObject debugNode = JsonUtil.getObjectOrCreate(o, "debug", write);

        if (write) {
            AppContext.getInstance().getThreadController().post(() -> invalidateOptions());
        }

        return debugNode;
    }

    public static String getServerUrl() {
        // The null default means callers get null until a URL has been stored.
        return JsonUtil.getStringOr(getDebugNode(false), "serverUrl", null);
    }

    public static boolean isOn() {
        // When the key was never set, DebugFlags.isDebug decides, so the switch starts out
        // matching that build flag.
        return JsonUtil.getBooleanOr(getDebugNode(false), "on", DebugFlags.isDebug);
    }

    public static boolean isFpsCounterOn() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "fpsCounter", false);
    }

    public static boolean isLandscapesLockingDisabled() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "isLandscapesLockingDisabled", false);
    }

    public static boolean isNanoMonitor() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "nanoMonitor", false);
    }

    public static boolean isPanel() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "panel", false);
    }

    public static boolean isSplashAdsDisabled() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "isSplashAdsDisabled", false);
    }

    public static boolean isTomorrowVisible() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "tomorrowVisible", false);
    }

    public static boolean isVisibility() {
        return JsonUtil.getBooleanOr(getDebugNode(false), "visibility", false);
    }

    /**
     * Returns kotlin.Unit so it can be the body of the lambda posted to the thread controller.
     */
    private static kotlin.Unit invalidateOptions() {
        Options.getWrite().invalidate();
        return null;
    }

    /**
     * Invalidates twice: once queued by getDebugNode(true) and once immediately here.
     */
    public static void setOn(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "on", value);
        Options.getWrite().invalidate();
    }

    public static void setLandscapesLockingDisabled(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "isLandscapesLockingDisabled", value);
        Options.getWrite().invalidate();
    }

    public static void setSplashAdsDisabled(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "isSplashAdsDisabled", value);
        Options.getWrite().invalidate();
    }

    public static void setFpsCounterOn(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "fpsCounter", value);
        Options.getWrite().invalidate();
    }

    public static void setLocationService(String value) {
        JsonUtil.putString(getDebugNode(true), "location_service", value);
        Options.getWrite().invalidate();
    }

    public static void setMinimalHoursToFillScreen(int value) {
        JsonUtil.putInt(getDebugNode(true), "minimal_hours_to_fill_screen", value);
        Options.getWrite().invalidate();
    }

    public static void setNanoMonitor(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "nanoMonitor", value);
        Options.getWrite().invalidate();
    }

    public static void setPanel(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "panel", value);
        Options.getWrite().invalidate();
    }

    public static void setServerUrl(String value) {
        JsonUtil.putString(getDebugNode(true), "serverUrl", value);
        Options.getWrite().invalidate();
    }

    public static void setTomorrowVisible(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "tomorrowVisible", value);
        Options.getWrite().invalidate();
    }

    public static void setVisibility(boolean value) {
        JsonUtil.putBoolean(getDebugNode(true), "visibility", value);
        Options.getWrite().invalidate();
    }

    /**
     * Follows the same read and write pattern as the outer class, rooted at "debug/parallax". The
     * numeric getters return NaN or -1 for a value that was never stored.
     */
    public static class ParallaxSettings {

        public static float getFocus() {
            // Returns NaN when unset. setFocus stores the value as a double and it is read back
            // here as a float.
            return JsonUtil.getFloat(getParallaxNode(false), "focus", Float.NaN);
        }

        private static JSONObject getParallaxNode(boolean write) {
            JSONObject o = Options.geti(write).getJson();

            JSONObject debugNode = JsonUtil.getObjectOrCreate(o, "debug/parallax", write);

            if (write) {
               AppContext.getInstance().getThreadController().post(() -> invalidateOptions());
            }

            return debugNode;
        }

        public static int getQuality() {
            return JsonUtil.getIntOr(getParallaxNode(false), "quality", -1);
        }

        public static void loadRadius(Matrix2 radius) {
            // Reads the optional "radius" sub-object through the read-only options. A missing key
            // leaves NaN in the matching Matrix2 component, with x going to a and y going to b.
            JSONObject radiusNode = JsonUtil.getObjectOrCreate(getParallaxNode(false), "radius", false);
            radius.setA(JsonUtil.getFloat(radiusNode, "x", Float.NaN));
            radius.setB(JsonUtil.getFloat(radiusNode, "y", Float.NaN));
        }

        public static float getSpeedRps() {
            return JsonUtil.getFloat(getParallaxNode(false), "speedRps", Float.NaN);
        }

        public static boolean isEnabled() {
            return JsonUtil.getBooleanOr(getParallaxNode(false), "enabled", false);
        }

        public static boolean isParallaxPanel() {
            return JsonUtil.getBooleanOr(getParallaxNode(false), "panel", false);
        }

        public static boolean isRadiusLock() {
            return JsonUtil.getBooleanOr(getParallaxNode(false), "radiusLock", false);
        }

        public static boolean isSpeedVisible() {
            return JsonUtil.getBooleanOr(getParallaxNode(false), "speedVisible", false);
        }

        private static kotlin.Unit invalidateOptions() {
            Options.getWrite().invalidate();
            return null;
        }

        public static void setEnabled(boolean value) {
            JsonUtil.putBoolean(getParallaxNode(true), "enabled", value);
            Options.getWrite().invalidate();
        }

        public static void setFocus(float value) {
            // Skips the write when the value is unchanged, for example stored 0.5 and value 0.5f.
            // Because NaN never equals NaN, passing NaN, or setting any value while focus is
            // unset, always writes.
            if (getFocus() == value) {
                return;
            }

            // The float is widened to double, so 0.1f is written as 0.10000000149011612.
            JsonUtil.putDouble(getParallaxNode(true), "focus", value);
            Options.getWrite().invalidate();
        }

        public static void setParallaxPanel(boolean value) {
            JsonUtil.putBoolean(getParallaxNode(true), "panel", value);
            Options.getWrite().invalidate();
        }

        public static void setQuality(int value) {
            JsonUtil.putInt(getParallaxNode(true), "quality", value);
            Options.getWrite().invalidate();
        }

        public static void setRadius(Matrix2 value) {
            // Fetches the "radius" sub-object on the write path and writes a as x and b as y, the
            // same mapping that loadRadius reads back.
            JSONObject radiusNode = JsonUtil.getObjectOrCreate(getParallaxNode(true), "radius", true);
            JsonUtil.putDouble(radiusNode, "x", value.getA());
            JsonUtil.putDouble(radiusNode, "y", value.getB());

            Options.getWrite().invalidate();
        }

        public static void setRadiusLock(boolean value) {
            JsonUtil.putBoolean(getParallaxNode(true), "radiusLock", value);
            Options.getWrite().invalidate();
        }

        public static void setSpeedRps(float value) {
            // Uses the same equality shortcut as setFocus, and NaN values never compare equal.
            if (getSpeedRps() == value) {
                return;
            }

            JsonUtil.putDouble(getParallaxNode(true), "speedRps", value);
            Options.getWrite().invalidate();
        }

        public static void setSpeedVisible(boolean speedVisible) {
            JsonUtil.putBoolean(getParallaxNode(true), "speedVisible", speedVisible);
            Options.getWrite().invalidate();
        }
    }
}
