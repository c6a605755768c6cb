package yo.lib.gl.stage.landscape

import app.config2.AppContextHolder
import app.config2.Log2
import java.io.IOException

/**
 * The plain landscape the app ships in its assets (landscape/plain: manifest, photo and sky
 * mask, placeholder art). A native landscape whose art is not in the assets is shown as the plain
 * landscape; native landscapes made of code only (the sky) are loaded as they are.
 */
object PlainLandscape {
    const val URL = "assets://landscape/plain"

    private const val NATIVE_PREFIX = "com.yowindow."

    private val CODE_ONLY_IDS = setOf("com.yowindow.sky")

    /**
     * The id to load for [landscapeId]: the id itself, or URL for a native landscape without its
     * art folder (landscape/<name>) in the assets.
     */
    @JvmStatic
    fun resolve(landscapeId: String): String {
        if (!landscapeId.startsWith(NATIVE_PREFIX) || landscapeId in CODE_ONLY_IDS) return landscapeId
        val name = landscapeId.substring(NATIVE_PREFIX.length)
        if (hasAssetsDir("landscape/$name")) return landscapeId
        Log2.i("PlainLandscape.resolve(), no art for $landscapeId, the plain landscape is shown")
        return URL
    }

    private fun hasAssetsDir(path: String): Boolean {
        return try {
            val list = AppContextHolder.getContext().assets.list(path)
            list != null && list.isNotEmpty()
        } catch (e: IOException) {
            false
        }
    }
}
