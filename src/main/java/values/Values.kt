@file:JvmName("Values")
package values

/**
 * Whether a state or mode value is the expected one.
 */
fun matches(value: Int, expected: Int): Boolean = value == expected
