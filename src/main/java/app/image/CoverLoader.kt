/*
 * A card's cover goes first through Picasso into the held target; when the item has no thumbnail
 * path, or Picasso fails, it falls back to the shared executor. That executor decodes the archive
 * photo and posts the bitmap back to the main looper. The disposed flag stops results that arrive
 * after dispose from reaching onLoaded. Calling load again replaces the held target.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.actionmode.LandscapeViewItem
import app.config2.Log2
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import yo.lib.utils.stream.ZipEntryFileStreamProvider
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Loads the small square picture of a landscape card: the item's thumbnail (url or file) through
 * Picasso, or, when that fails for a local or content landscape, the photo decoded from the
 * landscape archive. [onLoaded] gets the bitmap, or null when nothing could be loaded.
 */
class CoverLoader(context: Context) {
    /**
     * The executor task reads the archive through this context, so the application context is used
     * when there is one.
     */
    private val context = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private var size = Point2(256f, 256f)
    private var disposed = false
    private var target: Target? = null

    val onLoaded: Signal<Bitmap?> = Signal()

    fun setSize(size: Point2) {
        this.size = size
    }

    fun load(item: LandscapeViewItem) {
        // Rounded and kept at least 1, so Picasso's resize and the decode never get a zero side: a
        // size of 0.4 x 0.4 becomes 1 x 1.
        val width = size.x.roundToInt().coerceAtLeast(1)
        val height = size.y.roundToInt().coerceAtLeast(1)
        val path = item.thumbnailPath
        if (path == null) {
            loadFromArchive(item, width, height)
            return
        }
        val t = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (!disposed) onLoaded.dispatch(bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                Log2.warn("CoverLoader", "load failed: $path")
                // The archive fallback only starts while the loader is still live.
                if (!disposed) loadFromArchive(item, width, height)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps targets weakly: hold it while loading
        target = t
        Picasso.get().load(path).resize(width, height).centerCrop().into(t)
    }

    private fun loadFromArchive(item: LandscapeViewItem, width: Int, height: Int) {
        val info = item.landscapeInfo
        if (info == null) {
            onLoaded.dispatch(null)
            return
        }
        // A local landscape is read from its file path. Otherwise the landscape id itself is
        // parsed as the archive uri.
        val uri = if (info.localPath != null) Uri.parse("file://" + info.localPath) else Uri.parse(info.id)
        // The executor is one thread shared by every CoverLoader, so archive decodes run one after
        // another in the order they were asked for.
        executor.execute {
            val bitmap = try {
                LandscapeThumbnailHelper().decodeScaledBitmap(ZipEntryFileStreamProvider(context, uri, "photo.jpg"), width, height)
            } catch (e: Exception) {
                Log2.logException(e)
                null
            }
            // Posted to the main looper so listeners get the bitmap on the main thread. Disposed
            // is checked again because dispose may have run during the decode.
            handler.post { if (!disposed) onLoaded.dispatch(bitmap) }
        }
    }

    fun dispose() {
        disposed = true
        onLoaded.removeAll()
        // Cancels a pending Picasso request, so the held target is not called back after dispose.
        target?.let { Picasso.get().cancelRequest(it) }
        target = null
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}
