/*
 * Exposes one shared FloatRange from 2000 to 4500 as a default.
 */
package app.util;

import app.config2.FloatRange;

public final class WindDefaults {
    private static final FloatRange defaultRange = new FloatRange(2000.0f, 4500.0f);

    public static final FloatRange getDefaultRange() {
        return defaultRange;
    }
}
