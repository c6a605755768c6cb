package app.util

object ObjectUtil {

    /**
     * Null-safe equals: two nulls are equal.
     */
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
