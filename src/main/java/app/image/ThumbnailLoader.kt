/*
 * Each ImageView is wrapped in an ImageViewLoader and handed to the inherited loadThumbnail, which
 * drives setPlaceholder, clear and load on it. The wrapper passes Picasso's result on to the given
 * callback first, then reports through notifyLoaded. load and setSize only forward to
 * loadThumbnail and setThumbnailSize.
 */
package app.image

import android.content.Context
import android.widget.ImageView
import app.actionmode.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2

/**
 * Landscape thumbnail loader that puts the pictures into ImageViews. [loadedSignal] reports each
 * finished load (success or error).
 */
open class ThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    val loadedSignal: Signal<Any?> = Signal()
    private var async = true

    /** Off: a finished load is reported at once instead of being posted. */
    fun setAsync(async: Boolean) {
        this.async = async
    }

    fun setSize(size: Point2) {
        setThumbnailSize(size)
    }

    fun load(index: Int, item: LandscapeViewItem, view: ImageView) {
        loadThumbnail(index, item, view)
    }

    fun loadThumbnail(index: Int, item: LandscapeViewItem, view: ImageView) {
        loadThumbnail(index, item, ImageViewLoader(view))
    }

    private fun notifyLoaded(view: ImageView) {
        if (async) {
            // With async on, the signal goes through the view's message queue, so listeners run
            // only after the current callback has returned.
            view.post { loadedSignal.dispatch(null) }
        } else {
            loadedSignal.dispatch(null)
        }
    }

    private inner class ImageViewLoader(private val view: ImageView) : ImageLoader {
        override fun setPlaceholder(placeHolderImgRid: Int) {
            view.setImageResource(placeHolderImgRid)
        }

        override fun clear() {
            // The view's pending request is cancelled before it is emptied, so a reused view does
            // not later get the picture of an earlier item.
            Picasso.get().cancelRequest(view)
            view.setImageDrawable(null)
        }

        override fun load(requestCreator: RequestCreator, picassoLoadCallback: Callback?) {
            // Success and error both end in notifyLoaded, so loadedSignal fires once for each
            // finished request.
            requestCreator.into(view, object : Callback {
                override fun onSuccess() {
                    picassoLoadCallback?.onSuccess()
                    notifyLoaded(view)
                }

                override fun onError(e: Exception) {
                    picassoLoadCallback?.onError(e)
                    notifyLoaded(view)
                }
            })
        }
    }
}
