package app.file

import app.config2.AppContextHolder
import java.io.IOException

object AssetReader {

    fun readAsset(path: String) : String? {
        if (!path.startsWith("assets://")) TODO("This path is not supported yet")
        val assetPath = path.removePrefix("assets://")
        // Opening is outside the try, so a missing asset throws IOException to the caller instead
        // of yielding null.
        val stream = AppContextHolder.context.assets.open(assetPath)
        return try {
            // On a read error the stream is closed and null is returned.
            val bytes = stream.readBytes()
            val data = String(bytes, Charsets.UTF_8)
            stream.close()
            data
        }
        catch (e: IOException) {
            try { stream.close() } catch (ignored: IOException) { }
            null
        }
    }
}
