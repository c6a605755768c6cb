/*
 * Answers Config lookups from four maps given at construction, one per value type. A key that is
 * missing from its type's map, or is mapped to null, yields the caller's default. The maps are
 * kept as given, not copied, so later changes to them show through, and none of them may be null.
 */
package app.config3;

import java.util.Map;

/**
 * A {@link Config} read from four maps, one per value type.
 */
public final class MapConfig implements Config {
    private final Map<String, String> strings;
    private final Map<String, Long> longs;
    private final Map<String, Boolean> booleans;
    private final Map<String, Double> doubles;

    public MapConfig(Map<String, String> strings, Map<String, Long> longs, Map<String, Boolean> booleans, Map<String, Double> doubles) {
        this.strings = strings;
        this.longs = longs;
        this.booleans = booleans;
        this.doubles = doubles;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String v = strings.get(key);
        return v != null ? v : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        // Only the map for this type is consulted: a "5" under the same key in strings is not
        // parsed, so getLong(k, 7) still returns 7.
        Long v = longs.get(key);
        return v != null ? v : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean v = booleans.get(key);
        return v != null ? v : defaultValue;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        Double v = doubles.get(key);
        return v != null ? v : defaultValue;
    }
}
