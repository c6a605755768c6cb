package app.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Unbounded cache safe for use from several threads; null keys and values are not allowed.
 */
public class ConcurrentMapCache<K, V> {
   private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();

   public final V get(K key) {
      return this.map.get(key);
   }

   public final void put(K key, V value) {
      this.map.put(key, value);
   }

   public final void clear() {
      this.map.clear();
   }
}
