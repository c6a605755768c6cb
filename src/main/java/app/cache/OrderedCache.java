/*
 * Insertion-ordered key-value store with oldest-first eviction: put adds only keys not yet present
 * and never replaces a value, set does the same, and removeFirst drops and returns the oldest
 * entry's value.
 */
package app.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import collections.ListExtensions;

public class OrderedCache<K, V> {
   private Map<K, V> map = new LinkedHashMap();
   // Keys in insertion order, used to evict the oldest entry
   private List<K> keys = new ArrayList();

   public final V get(K key) {
      return this.map.get(key);
   }

   /**
    * Returns the live key list, so changes made through it bypass the map.
    */
   public final List<K> getKeys() {
      return this.keys;
   }

   public final int size() {
      return this.keys.size();
   }

   public void put(K key, V value) {
      if (!this.map.containsKey(key)) {
         this.map.put(key, value);
         this.keys.add(key);
      }
   }

   public final void set(K key, V value) {
      put(key, value);
   }

   public final Object removeFirst() {
      Object key = ListExtensions.first(this.keys);
      Object value = this.map.get(key);
      this.map.remove(key);
      this.keys.remove(0);
      return value;
   }
}
