@file:JvmName("BundleUtils")

package app.alarms

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Conversions between Bundles and plain maps (saved state, intent extras).
 */

/** A bundle with the map's entries (values of the types a Bundle holds). */
fun Map<String, *>.toBundle(): Bundle {
    val bundle = Bundle()
    fillBundle(this, bundle)
    return bundle
}

/** Copies the map's entries into the bundle. */
fun fillBundle(map: Map<String, *>, bundle: Bundle) {
    for ((key, value) in map) {
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value, key=$key, value=$value")
        }
    }
}

/** The bundle's entries as a map. */
@Suppress("DEPRECATION")
fun Bundle.toMap(): MutableMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keySet()) {
        map[key] = get(key)
    }
    return map
}

/** The string under key; throws when it is missing. */
fun Bundle.getRequiredString(key: String): String {
    return getString(key) ?: throw IllegalStateException("$key missing")
}
