/*
 * Exposes one shared map from string keys to integers through a single instance, with both the
 * instance and the map set once in the static initializer.
 */
package app.constants;

import java.util.Map;

import collections.MapUtils;

public final class Constants {
    public final static Constants instance;

    private static final Map<String, Integer> lookup;

    private Constants() {
    }

    public final Map<String, Integer> getLookup() {
        return lookup;
    }

    static {
        instance = new Constants();
        lookup = MapUtils.emptyMap();
    }
}
