package util

object TextUtil {

    /**
     * Null-safe string equality: two nulls are equal.
     */
    @JvmStatic
    fun isEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    /**
     * True for a query in a script where one character is a word (Chinese, Japanese, Korean), so
     * a search may start from one character.
     */
    @JvmStatic
    fun allowsSingleCharTerm(query: String?): Boolean {
        if (query == null) return false
        for (ch in query) {
            val block = Character.UnicodeBlock.of(ch) ?: continue
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.HIRAGANA ||
                block == Character.UnicodeBlock.KATAKANA ||
                block == Character.UnicodeBlock.HANGUL_SYLLABLES
            ) return true
        }
        return false
    }
}
