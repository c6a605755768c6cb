/*
 * Decodes an image file when the task starts and wraps it as a texture named by key. The task ends
 * with done once bitmap is set, or with errorFinish, leaving bitmap null, after a failed decode or
 * running out of memory.
 */
package bitmap

import android.graphics.BitmapFactory
import rs.lib.android.bitmap.Texture
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.task2.Task2

/**
 * Decodes the image file at [path] into a CPU texture named [key]; the result is [bitmap].
 */
class BitmapTask(val path: String, val key: String) : Task2() {
    var bitmap: Texture? = null
        private set

    init {
        name = "BitmapTask, path=$path"
    }

    override fun doStart() {
        val decoded = try {
            BitmapFactory.decodeFile(path)
        } catch (e: OutOfMemoryError) {
            errorFinish(RsError("error", "Out of memory decoding $path"))
            return
        }
        // decodeFile returns null instead of throwing for a missing or unreadable file.
        if (decoded == null) {
            errorFinish(RsError("error", "Can't decode bitmap, path=$path"))
            return
        }
        bitmap = TextureUtil.createTexture(decoded, key)
        // The decoded bitmap is released only after createTexture has taken it.
        decoded.recycle()
        done()
    }
}
