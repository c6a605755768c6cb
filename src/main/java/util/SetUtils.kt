package util

/**
 * Small read-only sets of names (shader define sets).
 */
object SetUtils {

    @JvmStatic
    fun emptySet(): Set<String> = kotlin.collections.emptySet()

    @JvmStatic
    fun empty(): Set<String> = kotlin.collections.emptySet()

    @JvmStatic
    fun singleton(element: String): Set<String> = setOf(element)
}
