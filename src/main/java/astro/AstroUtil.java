package astro;

/**
 * Small helpers over sky positions.
 */
public final class AstroUtil {
    private AstroUtil() {
    }

    /**
     * The sun climbs while it stands in the eastern half of the sky (azimuth below 180°).
     */
    public static boolean isSunRising(SkyPosition sun) {
        double az = sun.azimuth;
        if (Double.isNaN(az)) return false;
        return az < 180.0;
    }
}
