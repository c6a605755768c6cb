package landscape.url;

/**
 * The ids of the landscapes built into the app (see AppPackages), for Java callers.
 */
public final class YoWindowPackages {
    public static final String[] knownPackages = AppPackages.knownPackages;

    private YoWindowPackages() {
    }
}
