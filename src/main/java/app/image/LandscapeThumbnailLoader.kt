/*
 * Loads landscape thumbnails into ImageLoader targets through Picasso. For local or content
 * landscapes whose thumbnail file fails to load, it builds that file from the landscape archive
 * with LandscapeThumbnailTask. loadThumbnail picks the path by landscape kind; finished archive
 * builds fire readySignal with the list index, and Picasso URL callbacks are batched into one
 * idleSignal per posted handler turn. Thumbnail paths are kept in activeTags for cancelling and
 * for memory-cache invalidation, which a shared dispose timer runs when it fires. setThumbnailSize
 * must be called before any load, because the size is read from a lateinit field.
 */
package app.image

import android.content.Context
import android.net.Uri
import android.os.Handler
import app.actionmode.LandscapeViewItem
import app.bitmap.RoundedCornersTransformation
import app.config2.DebugFlags
import core.AppContext
import app.config2.Log2
import app.datetime.PeriodicTimer
import app.math.AppUtil
import app.photo.PhotoLandscapeHelper
import app.res.ActionKeys
import app.res.Dimens
import rs.lib.mp.event.Signal
import app.state.ToggleState
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import util.collect.CollectionUtils
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

abstract class LandscapeThumbnailLoader(context: Context) {
    private val notifyRunnable = Runnable { notifyIdle() }
    private var disposed = false
    private var useTransform: Boolean = true;
    private val handler: Handler = AppContext.Instance.get().handler
    @JvmField
    var readySignal: Signal<ThumbnailReadyEvent> = Signal()
    @JvmField
    var idleSignal: Signal<Any?> = Signal()
    @JvmField
    var placeholderRes: Int = ActionKeys.placeholder
    /**
     * Thumbnail paths and URLs seen by this loader. They serve as Picasso tags for cancelling and
     * as Uris to invalidate, and the dispose timer's listener holds this same list.
     */
    private val activeTags: MutableList<String> = ArrayList()
    /**
     * URLs whose callbacks arrived since the last idle notification; notifyIdle clears it.
     */
    private val queuedUrls: MutableSet<String> = HashSet()
    /**
     * Archive builds in flight, keyed by thumbnail path, so a second failure for the same path
     * does not start another task.
     */
    private val pendingRequests: MutableMap<String, LandscapeThumbnailTask> = ConcurrentHashMap()
    private val callbacks: MutableMap<String, PicassoLoadCallback> = HashMap()
    private val transform: RoundedCornersTransformation
    private lateinit var myThumbnailSize: Point2
    init {
        val photoHelper = PhotoLandscapeHelper(context)
        // Creating a loader stops a dispose timer left by an earlier one, so that pending
        // invalidation does not run.
        if (disposeTimer != null) {
            Log2.debug("LandscapeThumbnailLoader", "init: removing dispose timer")
            disposeTimer!!.stop()
            disposeTimer!!.onTick.clear2()
            disposeTimer = null
        }
        // The corner radius is the Dimens.thumbnailSize dimension, in pixels.
        val radiusPx = context.resources.getDimensionPixelSize(Dimens.thumbnailSize)
        transform = RoundedCornersTransformation(radiusPx, 0, RoundedCornersTransformation.Mode.ALL)
    }


    private fun cancelAllTags() {
        for (tag in activeTags) {
            picasso.cancelTag(tag)
        }
    }
    /**
     * Remote thumbnails are tagged with their URL so cancelAllTags can stop them, cropped to the
     * thumbnail size and reported to PicassoLoadCallback. The callback is kept in callbacks under
     * the URL, replacing any earlier one.
     */
    private fun loadUrlThumbnail(imageUrl: String, loader: ImageLoader) {
        val callback = PicassoLoadCallback(imageUrl)
        callbacks[imageUrl] = callback
        val picasso = picasso

        if (DebugFlags.isPicassoDebug) {
        }
        loader.clear()

        var creator =  picasso.load(imageUrl)
            .tag(imageUrl)
            .centerCrop()
            .resize(myThumbnailSize.x.roundToInt(), myThumbnailSize.y.roundToInt())
        if (useTransform) {
            creator = creator.transform(transform)
        }
        loader.load(creator.placeholder(placeholderRes), callback)

    }

    /**
     * Loads the existing thumbnail file; a load error is taken as a missing file and triggers
     * building it from the archive. These loads carry no tag.
     */
    private fun loadFromContentOrLocal(index: Int, viewItem: LandscapeViewItem, imageLoader: ImageLoader) {
        imageLoader.setPlaceholder(placeholderRes)
        val callback: Callback = object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                createThumbnailFromArchive(index, viewItem)
            }
        }
        val creator =  picasso.load(viewItem.thumbnailPath)
            .centerCrop()
            .resize(myThumbnailSize.x.roundToInt(), myThumbnailSize.y.roundToInt())

        var iCreator = creator
        if (useTransform) {
            iCreator = creator.transform(transform)
        }
        imageLoader.load(iCreator.placeholder(placeholderRes), callback)
    }


    private fun queueRequest(imageUrl: String) {
        if (disposed) return
        // A URL reported twice before the batch is dispatched counts once.
        if (queuedUrls.contains(imageUrl)) return
        queuedUrls.add(imageUrl)
        // The first URL of a batch posts an idle notification; later URLs join the batch
        // until it is dispatched.
        if (queuedUrls.size != 1) return
        handler.post(notifyRunnable)
    }



    private fun notifyIdle() {
        queuedUrls.clear()
        idleSignal.dispatch(null)
    }

    protected fun createThumbnailFromArchive(index: Int, viewItem: LandscapeViewItem) {
        Log2.debug("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId)
        AppUtil.flushQueue()
        val info = viewItem.landscapeInfo ?: return
        val imageUrl: String = viewItem.thumbnailPath ?: return
        if (pendingRequests.containsKey(imageUrl)) return
        val uri = if (info.localPath != null) "file://" + info.localPath else info.id
        val tWidth = myThumbnailSize.x.roundToInt()
        val tHeight = myThumbnailSize.y.roundToInt()
        val thumbPath = imageUrl.replace("file://", "")
        val task = LandscapeThumbnailTask(Uri.parse(uri), tWidth, tHeight, info, thumbPath)
        // On finish the request is always unmarked, but a ready event goes out only if a file was
        // produced and the loader is not disposed. The new file's Uri joins activeTags so it is
        // invalidated later.
        task.onFinishSignal.addOnce(fromLambda { e: Event? ->
            pendingRequests.remove(imageUrl)
            val file = task.file
            if (file != null) {
                Log2.debug("LandscapeThumbnailLoader", "onThumbFileReady: $file")
                if (disposed) return@fromLambda Unit
                activeTags.add("file://" + file.absolutePath)
                readySignal.dispatch(ThumbnailReadyEvent(index, viewItem))
            }
        })
        pendingRequests[imageUrl] = task
        task.start()
    }

    /**
     * Stops further signals and cancels tagged requests. With clearPicassoCache set, invalidation
     * runs only if a dispose timer exists, since clearCache returns early otherwise and also ends
     * that timer.
     */
    fun dispose(clearPicassoCache: Boolean) {
        AppUtil.flushQueue()
        disposed = true
        readySignal.clear()
        idleSignal.clear()
        cancelAllTags()
        if (clearPicassoCache) {
            clearCache(picasso, activeTags)
        }
    }

    val picasso: Picasso
        get() = Picasso.get()

    /**
     * The checks run in order: content landscapes and local ones go to the file path, remote ones
     * are skipped entirely while ToggleState is enabled, and the rest load by URL.
     */
    protected fun loadThumbnail(index: Int, item: LandscapeViewItem, listener: ImageLoader) {
        AppUtil.flushQueue()
        val thumbnailUrl = item.thumbnailPath ?: return
        if (!activeTags.contains(thumbnailUrl)) {
            activeTags.add(thumbnailUrl)
        }
        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadFromContentOrLocal(index, item, listener)
            return
        }
        if (item.landscapeInfo != null && LandscapeInfo.isLocal(
                checkNotNull(item.landscapeInfo!!.id)
            )
        ) {
            loadFromContentOrLocal(index, item, listener)
            return
        }
        if (ToggleState.isEnabled() && LandscapeInfo.isRemote(item.landscapeId)) {
            return
        }
        loadUrlThumbnail(thumbnailUrl, listener)

    }

    fun setThumbnailSize(thumbnailSize: Point2) {
        myThumbnailSize = thumbnailSize
    }

    fun setTransform(transform: Boolean) {
        useTransform = transform
    }

    fun startDisposeTimer() {
        Log2.debug("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        AppUtil.flushQueue()
        // Invalidation waits 10 minutes, or 10 seconds when DebugFlags.isDebug is set, unless a
        // new loader stops the timer first.
        val timeIntervalMs = if (DebugFlags.isDebug) TimeUnit.SECONDS.toMillis(10L) else TimeUnit.MINUTES.toMillis(10L)
        val timer = PeriodicTimer(timeIntervalMs, 1)
        // The listener holds the activeTags list itself, so paths added after this call are
        // invalidated too.
        timer.onTick.add2(DisposeTimerListener(picasso, activeTags))
        timer.start()
        disposeTimer = timer

    }

    /**
     * Success and error both count as finished for the idle batch, so idleSignal fires even when
     * downloads fail.
     */
    private inner class PicassoLoadCallback(private val url: String) : Callback {
        override fun onSuccess() {
            queueRequest(url)
        }

        override fun onError(e: Exception) {
            Log2.warn("LandscapeThumbnailLoader", "download: onError $url")
            queueRequest(url)
        }
    }

    class ThumbnailReadyEvent(@JvmField var index: Int, @JvmField var viewItem: LandscapeViewItem) : Event(Event.defaultType())

    protected class DisposeTimerListener(private val myPicasso: Picasso, private val myItems: List<String>) :
        EventListener<Event> {
        override fun onEvent(e: Event) {
            clearCache(myPicasso, myItems)
        }
    }

    companion object {
        private var disposeTimer: PeriodicTimer? = null

        /**
         * Runs at most once per timer: it requires the shared timer, then disposes it and clears
         * the field before invalidating each item.
         */
        private fun clearCache(picasso: Picasso, items: List<String>) {
            Log2.debug("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            if (disposeTimer == null) {
                return
            }
            disposeTimer!!.dispose()
            disposeTimer = null
            if (items.isNotEmpty()) {
                CollectionUtils.forEach(
                    items,
                    InvalidateUriTask(
                        picasso
                    )
                )
            }
            Log2.debug("LandscapeThumbnailLoader", "clearCache: finished")
        }

        class InvalidateUriTask(private val picasso: Picasso) :
            CollectionUtils.IndexedRunnable<String>() {
            override fun run() {
                // Drops the item's Uri from Picasso's memory cache, so the next load of that Uri
                // does not come from memory.
                picasso.invalidate(Uri.parse(item))
            }
        }
    }




}
