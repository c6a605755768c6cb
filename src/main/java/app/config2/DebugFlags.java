/*
 * Holds the app's debug switches as public static fields that other code reads directly;
 * assertionsEnabled is the only method and the only derived value. The static final flags are
 * compile-time constants, so classes that read them are compiled with their false value copied in,
 * and changing one takes a rebuild rather than a runtime write. The other fields are ordinary
 * statics that code may set while the app runs.
 */
package app.config2;

/**
 * Debug and development switches. All are off in a normal run: a flag only changes behaviour
 * when a developer sets it (debug settings, tests). The time factors are 1 (real time);
 * larger values slow the animations down.
 */
public final class DebugFlags {
    /**
     * Being constant expressions, their value is fixed into each reading class at compile time, so
     * the code behind them is decided by the build.
     */
    public static final boolean BETA = false;
    public static final boolean CHECK_DUPLICATES = false;
    public static final boolean DEBUG = false;
    public static final boolean ENABLED = false;
    public static final boolean NO_ROUNDINGS = false;
    public static final boolean STRICT_FAVORITES = false;

    /**
     * Five separate factors, each starting at 1; nothing here links them, so setting one leaves
     * the others as they are, and no range is checked on a write.
     */
    public static float timeScale = 1f;
    public static float timeFactor = 1f;
    public static float timeDivider = 1f;
    public static float timeDivisor = 1f;
    public static float tickDuration = 1f;

    /** A release build (no developer extras). */
    public static boolean release = true;
    /** Landscape parts preload their content. */
    public static boolean preloadEnabled = true;
    /** Aeris weather stations may be offered (still subject to the trial state). */
    public static boolean aerisEnabled = true;
    /** Signing in (comments) is offered. */
    public static boolean isSignInEnabled = true;

    public static boolean a = false;
    /**
     * Runtime switches, all false at start; unlike the constants above, they can be flipped while
     * the app runs without a rebuild.
     */
    public static boolean advancedEnabled = false;
    public static boolean cacheTexts = false;
    public static boolean checkDisposed = false;
    public static boolean checkLeaks = false;
    public static boolean checkRestart = false;
    public static boolean checkSingleObserver = false;
    public static boolean checkSize = false;
    public static boolean checkTileData = false;
    public static boolean crashOnError = false;
    public static boolean crashOnNullTask = false;
    public static boolean dailyExpiry = false;
    public static boolean dcEnabled = false;
    /**
     * debug, isDebug, debugMode, isDebugMode and the constant DEBUG are separate fields: setting
     * one leaves the others unchanged, and only debug and isDebug feed assertionsEnabled.
     */
    public static boolean debug = false;
    public static boolean debugHighlight = false;
    public static boolean debugMode = false;
    public static boolean development = false;
    public static boolean disableBlinking = false;
    public static boolean disableSocialLinks = false;
    public static boolean downloads = false;
    public static boolean duplicateChecks = false;
    /**
     * enabled, isEnabled and the constant ENABLED are three separate values; only the first two
     * can change at runtime.
     */
    public static boolean enabled = false;
    public static boolean extended = false;
    public static boolean failOnInvalidState = false;
    public static boolean fixedBeacon = false;
    public static boolean forceAmPm = false;
    public static boolean forceForecast = false;
    public static boolean freezeTime = false;
    public static boolean hasTopInset = false;
    public static boolean hideHud = false;
    public static boolean hideLiveButton = false;
    public static boolean hidePrecipitation = false;
    public static boolean hideSocialLinks = false;
    public static boolean hideWeatherErrors = false;
    public static boolean highlightCells = false;
    public static boolean hudOffscreen = false;
    public static boolean ignoreStoragePermission = false;
    public static boolean isAdDisabled = false;
    public static boolean isDebug = false;
    public static boolean isDebugCrashEnabled = false;
    public static boolean isDebugMode = false;
    /**
     * isDemo, isDemoBuild and isDemoMode are independent, and setting one does not set the others.
     */
    public static boolean isDemo = false;
    public static boolean isDemoBuild = false;
    public static boolean isDemoMode = false;
    public static boolean isDevBuild = false;
    public static boolean isDevMode = false;
    public static boolean isEnabled = false;
    public static boolean isLifeDisabled = false;
    public static boolean isLogEnabled = false;
    public static boolean isPicassoDebug = false;
    public static boolean isPromoDisabled = false;
    public static boolean isQuickScaleAllowed = false;
    public static boolean isScreenshotMode = false;
    public static boolean isSlowLoadingSimulated = false;
    public static boolean isStoreShots = false;
    /**
     * isStrict and strict count toward assertionsEnabled; isStrictMode, strictChecks and
     * STRICT_FAVORITES do not.
     */
    public static boolean isStrict = false;
    public static boolean isStrictMode = false;
    public static boolean isTestBuild = false;
    public static boolean isTestMode = false;
    public static boolean isTesting = false;
    public static boolean isTouchMode = false;
    public static boolean isVerbose = false;
    public static boolean isVideoCapture = false;
    public static boolean landscapeDisposedCheck = false;
    /**
     * logEnabled, isLogEnabled and loggingEnabled are separate fields, as are verbose, isVerbose
     * and verboseLogging; nothing here keeps them in step.
     */
    public static boolean logEnabled = false;
    public static boolean logLayoutTime = false;
    public static boolean logSlowBoxes = false;
    public static boolean loggingEnabled = false;
    public static boolean mockEnabled = false;
    public static boolean noAnimation = false;
    public static boolean noTaxi = false;
    public static boolean parallaxDisabled = false;
    public static boolean rethrowExceptions = false;
    public static boolean seasonOverrideEnabled = false;
    public static boolean serverEnabled = false;
    public static boolean shiftHud = false;
    public static boolean shortDelays = false;
    public static boolean shortExpiry = false;
    public static boolean showBottomCover = false;
    public static boolean showClientId = false;
    public static boolean showSkyTags = false;
    public static boolean showTitles = false;
    public static boolean skipFullVersion = false;
    public static boolean skipRewardedVideo = false;
    public static boolean smokeDisabled = false;
    public static boolean spawnDisabled = false;
    public static boolean squareScreen = false;
    public static boolean strict = false;
    public static boolean strictChecks = false;
    public static boolean strictWidgetOptions = false;
    public static boolean testEnabled = false;
    /**
     * testEnabled, testMode, isTestMode, isTesting and isTestBuild are independent of one another.
     */
    public static boolean testMode = false;
    public static boolean texture = false;
    public static boolean throwOnError = false;
    public static boolean thunderDisabled = false;
    public static boolean transparentTvUi = false;
    public static boolean verbose = false;
    public static boolean verboseLogging = false;
    public static boolean zoomToasts = false;

    /**
     * The class has only static members, and this private constructor stops instances from being
     * made outside it.
     */
    private DebugFlags() {
    }

    /** Whether the code's own assertions (app.device2.Assertions) throw. */
    public static boolean assertionsEnabled() {
        // Read on each call, so flipping one of these four at runtime changes the result at once.
        // For example, debug and isDebug false with strict true gives true.
        return debug || isDebug || strict || isStrict;
    }
}
