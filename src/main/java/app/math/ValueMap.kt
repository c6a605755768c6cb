/*
 * Wraps a mutable map from string keys to values, with typed getters that cast without checking
 * and put overloads that all store into the same map.
 */
package app.math

class ValueMap {
    val values: MutableMap<String, Any?> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    private fun <T> getOr(key: String, defaultValue: T): T {
        return if (values.containsKey(key)) values[key] as T else defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return getOr(key, defaultValue)
    }

    fun getInt(key: String): Int {
        // Throws when the key is missing or holds a value that is not an Int.
        return values[key] as Int
    }

    fun getObject(key: String): Any? {
        return values[key]
    }

    fun getString(key: String): String {
        // Throws when the key is missing or holds a value that is not a String.
        return values[key] as String
    }

    operator fun contains(key: String): Boolean {
        return this.values.containsKey(key)
    }

    fun put(key: String, value: Boolean) {
        values[key] = value
    }

    fun put(key: String, value: Int) {
        values[key] = value
    }

    fun put(key: String, value: Any) {
        values[key] = value
    }

    fun put(key: String, value: String) {
        values[key] = value
    }

    fun putString(key: String, value: String) = put(key, value)

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    fun putInt(key: String, value: Int) = put(key, value)

    fun putObject(key: String, value: Any) = put(key, value)

    constructor() {
    }

    constructor(map: Map<String, Any?>) : this() {
        // Copies the entries, so later changes to the passed map do not appear here.
        this.values.putAll(map)
    }
}
