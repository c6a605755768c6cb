package yo.lib.model.server

@Suppress("MemberVisibilityCanBePrivate")
object AppdataServer {
    const val SERVER_URL = "http://appdata.example"
    const val LANDSCAPE_ROOT_URL = "$SERVER_URL/${"landscape"}"
    const val LANDSCAPE_DIR_NAME = "landscape"

    private const val NATIVE_PREFIX = "com.yowindow."

    const val LOCAL_DIR_NAME = "appdata"
    /**
     * Resolves to "appdata/landscape", the local mirror of the landscape directory on the server.
     */
    const val LOCAL_LANDSCAPE_ROOT_PATH = "$LOCAL_DIR_NAME/$LANDSCAPE_DIR_NAME"

    const val WATER_DIR_NAME = "water"
    const val WATER_NORMAL_NAME = "normal"
    const val WATER_ICE_NAME = "ice"
    const val WATER_ANIMATION_NAME = "anim"
    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"
    const val FLAG_256_PATH = "flag/256"

    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String): String = "$LANDSCAPE_DIR_NAME/$resourcePath"

    /**
     * Builds a path of the form "dir/fileName_index".
     */
    @JvmStatic
    fun formatLocalPath(dir: String, fileName: String, index: Int): String {
        // With dir "a", fileName "b" and index 3 this gives "a/b_3"; no separator is trimmed or
        // added, so dir should not end with "/".
        return "$dir/${fileName}_${index}"
    }

    @JvmStatic
    fun resolveNativeLandscapePath(path: String?): String {
        // Throws NullPointerException when path is null, even though the parameter type allows
        // null.
        // As LandscapeCatalog.toLandscapeName (the catalog comes in with the town part): the
        // native prefix is required and dropped.
        val fullId = path!!
        if (fullId.indexOf(NATIVE_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        return fullId.substring(NATIVE_PREFIX.length)
    }

}
