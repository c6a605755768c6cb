package util

object CompareUtil {

    /**
     * Null-safe equals: two nulls are equal.
     */
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
