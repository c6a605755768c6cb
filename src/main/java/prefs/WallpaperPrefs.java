package prefs;

import org.json.JSONObject;

import app.settings.WallpaperSettings;
import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Live wallpaper preferences edited on the wallpaper settings screen, kept in the "wallpaper" node
 * of the options (the node WallpaperSettings reads).
 */
public class WallpaperPrefs {
    private static JSONObject getNode(boolean write) {
        return JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "wallpaper", write);
    }

    private static void putBoolean(String key, boolean value) {
        JsonUtil.putBoolean(getNode(true), key, value);
        Options.getWrite().invalidate();
    }

    /**
     * The landscape chosen for the wallpaper only; null means the home location's landscape.
     */
    public static String getLandscapeId() {
        return JsonUtil.getString(getNode(false), "landscapeId");
    }

    public static void setLandscapeId(String landscapeId) {
        JSONObject node = getNode(true);
        if (landscapeId == null) {
            node.remove("landscapeId");
        } else {
            JsonUtil.putString(node, "landscapeId", landscapeId);
        }
        Options.getWrite().invalidate();
    }

    public static boolean isAnimationsEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "animations", true);
    }

    public static void setAnimationsEnabled(boolean value) {
        putBoolean("animations", value);
    }

    public static boolean isParallaxEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "parallax", true);
    }

    public static void setParallaxEnabled(boolean value) {
        putBoolean("parallax", value);
    }

    public static boolean isDarkGlass() {
        return WallpaperSettings.isDarkGlassEnabled();
    }

    public static void setDarkGlass(boolean value) {
        WallpaperSettings.setDarkGlassEnabled(value);
    }

    /**
     * The dark band under the status bar (the wallpaper's top dim).
     */
    public static boolean isDarkStatusBarBackground() {
        return WallpaperSettings.isTopDimEnabled();
    }

    public static void setDarkStatusBarBackground(boolean value) {
        WallpaperSettings.setTopDimEnabled(value);
    }

    /**
     * Centered: the landscape stays at its pivot instead of panning with the home screens.
     */
    public static boolean isCentered() {
        return JsonUtil.getBooleanOr(getNode(false), "centered", false);
    }

    public static void setCentered(boolean value) {
        putBoolean("centered", value);
    }

    /**
     * Full Screen off: the landscape is lifted above the dock by the bottom offset.
     */
    public static boolean isFullScreenDisabled() {
        return WallpaperSettings.isBottomOffsetEnabled();
    }

    public static void setFullScreenDisabled(boolean value) {
        WallpaperSettings.setBottomOffsetEnabled(value);
    }

    /**
     * Volume as a fraction from 0 to 1.
     */
    public static float getSoundVolume() {
        return JsonUtil.getFloat(getNode(false), "soundVolume", 0f);
    }

    public static void setSoundVolume(float value) {
        JsonUtil.putDouble(getNode(true), "soundVolume", value);
        Options.getWrite().invalidate();
    }
}
