@file:JvmName("FloatCompare")

package math

/**
 * Equality where NaN equals NaN (plain == says NaN != NaN).
 */
fun Float.equalsNaNAware(other: Float): Boolean = this == other || (this.isNaN() && other.isNaN())
