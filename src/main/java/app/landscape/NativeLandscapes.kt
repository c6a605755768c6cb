package app.landscape


/**
 * Landscapes built into the app: their ids are [PREFIX] followed by a name; the name alone is the
 * short id they are published under.
 */
object NativeLandscapes {
    private const val PREFIX = "com.yowindow."

    @JvmStatic
    fun isNative(landscapeId: String): Boolean = landscapeId.startsWith(PREFIX)

    @JvmStatic
    fun getShortId(landscapeId: String): String {
        require(isNative(landscapeId)) { "not a native landscape id: $landscapeId" }
        return landscapeId.substring(PREFIX.length)
    }

    /**
     * The thumbnail of a native landscape ships with its files: "assets://landscape/<short id>/thumb.jpg".
     */
    @JvmStatic
    fun thumbnailUrl(landscapeId: String): String = "assets://landscape/" + getShortId(landscapeId) + "/thumb.jpg"
}
