@file:JvmName("UnitFunctions")

package data

/**
 * A distance in metres, in the current distance unit.
 */
fun formatDistance(aspect: String, value: Float, withUnit: Boolean): String =
    UnitFormatter.format(aspect, value, withUnit)
