/*
 * Wraps a ConcurrentHashMap built with initial capacity 16, load factor 0.75 and the builder's
 * level as its concurrency level. Instances come only from Builder, which uses a level of 1 unless
 * setLevel is called.
 */
package cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe in-memory key-value cache; level is the number of threads expected to write at
 * once.
 */
public final class Cache<K, V> {

    private final int level;
    private final ConcurrentHashMap<K, V> map;

    private Cache(int level) {
        this.level = level;
        this.map = new ConcurrentHashMap<>(16, 0.75f, level);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns null when the key is absent. The map rejects null keys and values, so put with a
     * null throws.
     */
    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public static final class Builder {
        private int level = 1;

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public <K, V> Cache<K, V> build() {
            return new Cache<>(level);
        }
    }
}
