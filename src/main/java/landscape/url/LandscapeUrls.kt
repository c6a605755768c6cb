package landscape.url

import app.cache.OrderedCache
import app.file.AppPaths

/**
 * Utility for constructing Landscape-related URLs and paths.
 */
object LandscapeUrls {
    /**
     * This must be set before appendDefaultParams is called, or accessing the lateinit property
     * throws.
     */
    lateinit var defaultParams: OrderedCache<String, String>

    /**
     * Setting (JVM system property) holding the url of a local server that stands in for the
     * landscape server (showcase, random landscape, landscape info and likes, landscape files).
     * While it is set, the requests below go to it.
     */
    const val LOCAL_SERVER_PROPERTY = "yo.landscape.url"

    /**
     * The landscape server's url, its scheme and host replaced by the local server's while that
     * setting is set.
     */
    @JvmStatic
    fun toServerUrl(url: String): String {
        val local = System.getProperty(LOCAL_SERVER_PROPERTY)?.takeIf { it.isNotEmpty() } ?: return url
        return local + url.substring(url.indexOf('/', url.indexOf("//") + 2))
    }

    /**
     * Gets the base location for landscapes.
     */
    @JvmStatic
    val landscapeBasePath: String
        get() = AppPaths.cachePath + "/landscape"

    /**
     * Extracts the ID portion after the last slash of a fully qualified landscape ID.
     * Example: "com.example.app/12345" -> "12345"
     */
    @JvmStatic
    fun extractIdPart(landscapeId: String): String {
        // Only the last slash counts, so "a/b/c" gives "c". An id with no slash throws.
        val slashPos = landscapeId.lastIndexOf("/")
        if (slashPos == -1) {
            error("/ not found in $landscapeId")
        }
        return landscapeId.substring(slashPos + 1)
    }

    /**
     * Checks if the given string is a URL pointing to a comment landscape.
     *
     * @param source The string to check.
     * @return True if the URL contains the comments marker (#commento), false otherwise.
     */
    @JvmStatic
    fun isCommentUrl(source: String?): Boolean {
        if (source == null) return false
        // This is true only for a landscape-host URL that also contains "#commento".
        return isLandscapeUrl(source) && source.contains("#commento")
    }

    /**
     * Checks if the given string is a Landscape-related URL.
     *
     * @param source The string to check.
     * @return True if the URL begins with the Landscape host (http or https), false otherwise.
     */
    @JvmStatic
    fun isLandscapeUrl(source: String?): Boolean {
        if (source == null) return false
        // This is a plain prefix check on http or https. The host text must match exactly, case
        // included.
        return source.startsWith("http://" + "scenes.example") ||
                source.startsWith("https://" + "scenes.example")
    }

    /**
     * Constructs the location of a Landscape from its short ID.
     *
     * @param shortId The short Landscape ID.
     * @return The base location followed by the short ID.
     */
    @JvmStatic
    fun buildLandscapePath(shortId: String): String =
        landscapeBasePath + "/" + shortId

    /**
     * Constructs a URL to a specific file inside a Landscape folder.
     *
     * @param shortId The short Landscape ID.
     * @param fileName The filename to access inside that Landscape.
     * @return Full URL to the Landscape file.
     */
    @JvmStatic
    fun buildFileUrl(shortId: String, fileName: String): String =
        toServerUrl("http://" + "scenes.example" + "/l/" + shortId + "/" + fileName)

    /**
     * Constructs the short URL to a specific Landscape.
     *
     * @param shortId The short Landscape ID.
     * @return Full URL to the Landscape.
     */
    @JvmStatic
    fun buildShortUrl(shortId: String): String =
        "http://" + "scenes.example" + "/l/" + shortId

    /**
     * Constructs the URL to a Landscape's thumbnail image.
     *
     * @param shortId The short Landscape ID.
     * @return URL to the thumb.jpg for the specified Landscape.
     */
    @JvmStatic
    fun buildThumbUrl(shortId: String): String =
        toServerUrl("http://" + "scenes.example" + "/l/" + shortId + "/thumb.jpg")

    /**
     * Appends predefined default query parameters to a base URL.
     *
     * @param inputUrl The base URL to extend.
     * @return The final URL with query parameters appended.
     */
    fun appendDefaultParams(inputUrl: String): String {
        var result = inputUrl
        defaultParams.keys.forEach { key ->
            val value = defaultParams.get(key)
            // The first parameter is added with '?' and the rest with '&'. A URL that already has
            // a query gets only '&'. Keys and values are not encoded.
            val separator = if (result.contains("?")) "&" else "?"
            result = "$result$separator$key=$value"
        }
        return result
    }
}
