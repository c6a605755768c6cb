package options;

import prefs.WallpaperPrefs;

/**
 * What the running wallpaper reads from its preferences (WallpaperPrefs keeps them).
 */
public class WallpaperOptions {
    /**
     * The wallpaper's own landscape, or null to follow the home location's landscape.
     */
    public static String getLandscapeId() {
        return WallpaperPrefs.getLandscapeId();
    }

    /**
     * Parallax strength for the tilt controller: full when the parallax effect is on, none when
     * off.
     */
    public static float getTiltStrength() {
        return WallpaperPrefs.isParallaxEnabled() ? 1f : 0f;
    }

    public static boolean isAnimated() {
        return WallpaperPrefs.isAnimationsEnabled();
    }

    /**
     * The wallpaper's sound level (0..1), applied to the landscape's sound while visible.
     */
    public static float getScale() {
        return WallpaperPrefs.getSoundVolume();
    }
}
