/*
 * Returns a new ConcurrentHashMap, typed as Map, with the expected size as its initial capacity.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentMapFactory {
    public static final <K, V> Map<K, V> newConcurrentMap(int expectedSize) {
        return new ConcurrentHashMap<>(expectedSize);
    }
}
