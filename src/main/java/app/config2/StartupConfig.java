package app.config2;

/**
 * Start-up switches.
 */
public final class StartupConfig {
    /** Texts must not be read before the localization has loaded (a developer check). */
    public static boolean strictLocale = false;

    private StartupConfig() {
    }
}
