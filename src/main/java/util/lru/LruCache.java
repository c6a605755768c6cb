package util.lru;

import android.annotation.SuppressLint;

import java.util.LinkedHashMap;

/**
 * Holds the maximum size and the hit and miss counts of an LRU cache.
 */
public class LruCache<K, V> {

    /**
     * Counters feed only toString; with no accesses the hit rate reports 0 rather than dividing by
     * zero.
     */
    private int hitCount;
    private int missCount;
    private int maxSize;

    /**
     * @param maxSize the maximum size of the cache, must be positive
     */
    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Integer percentage, e.g. 3 hits of 4 accesses gives 75.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }
}
