package yo.wallpaper;

/**
 * The wallpaper settings opened from the app's own settings (extra "inApp"): a separate, not
 * exported component, so the system's wallpaper picker and the app each get their own task.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
