package util

object StringUtil {

    /**
     * Null-safe string equality: two nulls are equal.
     */
    @JvmStatic
    fun isEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun equal(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun equals(a: String?, b: String?): Boolean = a == b

    /**
     * The name a landscape is published under: the last segment of its id
     * ("http://host/l/forest/landscape.yla" and "http://host/l/forest" give "forest").
     */
    @JvmStatic
    fun toLandscapeName(id: String): String {
        var s = id.trim()
        while (s.endsWith("/")) s = s.substring(0, s.length - 1)
        if (s.endsWith("/landscape.yla")) s = s.substring(0, s.length - "/landscape.yla".length)
        val slash = s.lastIndexOf('/')
        return if (slash == -1) s else s.substring(slash + 1)
    }
}
