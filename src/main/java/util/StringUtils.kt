package util

object StringUtils {

    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    /**
     * Kotlin's trimIndent: drops the first and last blank lines and the common indent.
     */
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()
}
