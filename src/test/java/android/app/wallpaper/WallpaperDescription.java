// Test-only placeholder for an Android 16 (SDK 36) class that the SDK 35 jar lacks. Robolectric
// 4.18's WallpaperManager shadow names it in its method signatures, so without it WallpaperManager
// fails to initialize on SDK 35 (NoClassDefFoundError). Nothing here calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
