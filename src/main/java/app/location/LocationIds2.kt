package app.location

/**
 * Set of location ID helper static functions.
 */
object LocationIds2 {
    @JvmStatic
    fun requireIdPart(id: String): String = stripIdPrefix(id) ?: throw IllegalStateException("Required value was null.")

    /**
     * Parses id like 'gn:87945'/'us:87945' or '#home' and returns id part - 87945/#home
     */
    @JvmStatic
    fun stripIdPrefix(id: String?): String? {
        // Everything after the first colon is kept, for example "gn:87945" gives "87945". An ID
        // without a colon, such as "#home", is returned unchanged.
        if (id == null) return null
        var i = id
        val n: Int = id.indexOf(":")
        if (n != -1) {
            i = id.substring(n + 1)
        }
        return i
    }

    /**
     * Convert location id to the global id.
     */
    @JvmStatic
    fun toGlobalId(id: String): String = normalizeId(id)

    /**
     * Normalize location id, ids without a prefix get "gn:".
     */
    @JvmStatic
    fun normalizeId(id: String): String {
        // Throws on an empty ID. IDs starting with "#" keep their form, and an unprefixed ID
        // becomes, for example, "87945" to "gn:87945".
        check(id != "")
        if (id.indexOf("#") == 0) {
            return id
        }
        val n = id.indexOf(":")
        return when {
            n == -1 -> {
                "gn:$id"
            }

            else -> {
                id
            }
        }
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        if (id == null) return null
        return normalizeId(id)
    }

    @JvmStatic
    fun parseNumericId(inId: String): Long {
        var inId = inId
        val n: Int = inId.indexOf(":")
        if (n != -1) {
            inId = inId.substring(n + 1)
        }
        return inId.toLong()
    }
}
