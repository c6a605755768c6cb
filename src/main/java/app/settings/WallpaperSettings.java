package app.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Live wallpaper options, kept in the "wallpaper" node of the options.
 */
public class WallpaperSettings {
    private static JSONObject getNode(boolean write) {
        return JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "wallpaper", write);
    }

    private static void set(String key, boolean value) {
        JsonUtil.putBoolean(getNode(true), key, value);
        Options.getWrite().invalidate();
    }

    /**
     * A dark glass over the landscape so icons stay readable.
     */
    public static boolean isDarkGlassEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "darkGlass", false);
    }

    public static void setDarkGlassEnabled(boolean value) {
        set("darkGlass", value);
    }

    /**
     * A dim band at the top under the status bar.
     */
    public static boolean isTopDimEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "topDim", true);
    }

    public static void setTopDimEnabled(boolean value) {
        set("topDim", value);
    }

    /**
     * The landscape is lifted above the launcher's dock by the bottom offset.
     */
    public static boolean isBottomOffsetEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "bottomOffsetEnabled", false);
    }

    public static void setBottomOffsetEnabled(boolean value) {
        set("bottomOffsetEnabled", value);
    }

    /**
     * Bottom offset in pixels; -1 (unset) means automatic, from the bottom inset.
     */
    public static int getBottomOffset() {
        return JsonUtil.getIntOr(getNode(false), "bottomOffset", -1);
    }

    public static void setBottomOffset(int value) {
        JsonUtil.putInt(getNode(true), "bottomOffset", value);
        Options.getWrite().invalidate();
    }

    /**
     * The landscape moves with time (day and night) on the wallpaper.
     */
    public static boolean isLandscapeActive() {
        return JsonUtil.getBooleanOr(getNode(false), "landscapeActive", true);
    }

    public static void setLandscapeActive(boolean value) {
        set("landscapeActive", value);
    }

    /**
     * Scrolling home screens pan the landscape around its pivot.
     */
    public static boolean isPanPivotEnabled() {
        return JsonUtil.getBooleanOr(getNode(false), "panPivot", true);
    }

    public static void setPanPivotEnabled(boolean value) {
        set("panPivot", value);
    }
}
