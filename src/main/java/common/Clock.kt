package common

/**
 * The wall clock, GMT milliseconds since the epoch.
 */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
