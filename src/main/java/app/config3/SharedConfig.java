/*
 * Holds one process-wide Config, a MapConfig built from four empty maps, and getInstance returns
 * it.
 */
package app.config3;

import collections.MapUtils;

public final class SharedConfig {
    private static final Config instance = new MapConfig(MapUtils.emptyMap(), MapUtils.emptyMap(), MapUtils.emptyMap(), MapUtils.emptyMap());

    public static final Config getInstance() {
        return instance;
    }
}
