@file:JvmName("BundleExtensions")

package alarms

import android.os.Bundle

/**
 * The string under key; a missing or null value throws IllegalStateException.
 */
fun Bundle.getRequiredString(key: String): String {
    return checkNotNull(getString(key)) { "Required value was null." }
}
