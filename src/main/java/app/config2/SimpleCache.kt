package app.config2

/**
 * A small map that forgets its oldest entry past its capacity.
 */
class SimpleCache(private val capacity: Int) {
    private val map = object : LinkedHashMap<Any, Any?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, Any?>?): Boolean = size > capacity
    }

    fun get(key: Any): Any? = map[key]

    fun put(key: Any, value: Any?) {
        map[key] = value
    }

    fun size(): Int = map.size

    fun clear() {
        map.clear()
    }
}
