package app.features;

/**
 * Landscape features of this build.
 */
public final class LandscapeFeatures {
    /**
     * Landscapes may be opened straight from content: uris (otherwise they are imported first).
     */
    public static boolean contentLandscapes = false;

    private LandscapeFeatures() {
    }
}
