@file:JvmName("Numbers")
package numbers

/**
 * The value, raised to the minimum when below it.
 */
fun atLeast(value: Float, minimum: Float): Float = if (value < minimum) minimum else value
