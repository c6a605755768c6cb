package debug;

import app.config2.DebugFlags;

/**
 * Switches of debug-only behaviour in landscape parts; on only in debug builds.
 */
public final class DebugOptions {
    /** Lets parts use the device's local calendar for their special dates. */
    public static boolean enabled = DebugFlags.isDebug;

    private DebugOptions() {
    }
}
