/*
 * Loads the cover image for one landscape card in stages and publishes the results through
 * observable values. loadCover first shows a quick preview through Picasso: a bundled asset for
 * native landscapes, or the resized thumbnail for remote ones. It then tries a cache-only load of
 * the full image, and if that yields nothing it hands off to LandscapeCoverImageLoader for the
 * high-res image. Local and content-url landscapes go instead through CoverLoader, whose result
 * starts the high-res load. Alongside this, manifest data sets the photo author, the night-view
 * flag and the action run by retry().
 */
package app.landscape.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.lifecycle.ViewModel
import app.landscape.LandscapeCatalog
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import core.AppContext
import app.coroutines2.ExceptionHandlers
import actions.CoverSizeCalculator
import actions.LandscapeCoverImageLoader
import app.alarms.DeviceUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.actionmode.LandscapeViewItem
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import app.image.CoverLoader
import app.math.AppUtil
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

class CoverViewModel : ViewModel() {
    /**
     * Must be assigned before loadCover or loadLandscapeInfo; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var landscapeItem: LandscapeViewItem

    /**
     * Set by updateFromManifest to open the manifest's photo URL when a photo author exists, and
     * null otherwise; retry() runs it.
     */
    private var retryAction: (() -> Unit)? = null

    /**
     * Called when a cover is loaded.
     */
    var bitmapCallback: ((bitmap: Bitmap)->Unit)? = null

    /**
     * At most one task exists at a time: startManifestLoad throws if this is set, and the field is
     * cleared on finish or by cancelManifestTask.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    /**
     * Becomes true in loadCover and false once a final cover, an offline hit or a failed thumbnail
     * arrives; loadCover throws while it is true.
     */
    val isLoadingState = ObservableValue(false)
    /**
     * Final outcome: null when the thumbnail loader returned no bitmap, LoadingResult(bitmap,
     * true) for an offline cache hit, and LoadingResult(value) from the high-res loader, where
     * value may be null.
     */
    val coverState = ObservableValue<LoadingResult?>(null)
    private var loadJob: Job? = null

    @JvmField
    val photoAuthorEvent = ObservableValue<String?>(null)

    /**
     * True if a landscape view has night view.
     */
    @JvmField
    val hasNightViewEvent = ObservableValue<kotlin.Boolean>(false)

    /**
     * Its isLoading and coverBitmap signals are wired in init to drive isLoadingState and
     * coverState.
     */
    private var landscapeInfoLoader = LandscapeCoverImageLoader()

    /**
     * Computed on first read, which happens while coverLoader is constructed, because its apply
     * block reads thumbnailSize.
     */
    private val thumbnailSizeLazy = lazy { CoverSizeCalculator.calcCellSize(appContext) }
    private val thumbnailSize: Int
        get() = thumbnailSizeLazy.value

    /**
     * Shared by native lookups, finished manifest tasks and updateLandscapeInfo, so all three
     * refresh the same three outputs.
     */
    private fun updateFromManifest(info: LandscapeInfo) {
        val photoAuthor = info.manifest.defaultView.photoAuthor
        photoAuthorEvent.value = photoAuthor

        // retryAction is set only when an author exists, and is cleared otherwise.
        if (!photoAuthor.isNullOrEmpty()) {
            val photoUrl = info.manifest.defaultView.photoUrl
            retryAction = { DeviceUtils.openUrl(photoUrl) }
        } else {
            retryAction = null
        }
        // Drives hasNightViewEvent from whether the manifest defines a view with the night id.
        hasNightViewEvent.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
    }

    // the thumbnail is loaded only for local and content url landscapes
    private val thumbnailCallback = fromLambda { bitmap: Bitmap? ->
        Log2.i("CoverViewModel", "onThumbnailLoadResult: $bitmap")
        // A thumbnail is passed on as the preview and is followed by the high-res load; a null
        // thumbnail ends loading and leaves coverState null.
        if (bitmap != null) {
            bitmapCallback?.invoke(bitmap)
            // load cover by LandscapeCoverImageLoader
            loadHighResCover(landscapeItem)
        } else {
            updateLoading(false)
            coverState.value = null
        }
    }

    /**
     * Declared after thumbnailCallback so that callback is already initialized when apply
     * registers it; the cell size is used for both width and height.
     */
    private val coverLoader = CoverLoader(appContext).apply {
        setSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        onLoaded.add(thumbnailCallback)
    }

    /**
     * Passes only successful, non-null bitmaps to the most recently set callback; failure and
     * prepare events are ignored, so a failed preview just leaves the offline or high-res path to
     * finish.
     */
    class CoverTarget: Target {
        private var callback: ((bitmap: Bitmap)->Unit)? = null

        fun setCallback(callback: (bitmap: Bitmap)->Unit) {
            this.callback = callback
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Without a callback, a loaded bitmap is dropped.
            val callback = this.callback?: return
            if (bitmap != null) {
                callback(bitmap)
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    private val appContext: Context
        get() = AppContext.Instance.get().context

    /**
     * One reused target, so cancelRequest(picassoTarget) in loadCover, the offline path and reset
     * cancels whichever preview request is pending; keeping it in a field also keeps it strongly
     * reachable, because Picasso holds targets weakly.
     */
    private val picassoTarget = CoverTarget()

    init {
        // A null loading flag is treated as an error rather than as false.
        landscapeInfoLoader.isLoading.add(fromLambda { isLoading: Boolean? ->
            updateLoading(isLoading ?: throw IllegalStateException("Required value was null."))
        })
        // The high-res result always ends loading, even when value is null.
        landscapeInfoLoader.coverBitmap.add(fromLambda { value: Bitmap? ->
            Log2.i("CoverViewModel", "onLoadingFinished: ok=${value != null}")
            updateLoading(false)
            coverState.value = LoadingResult(value)
        })
    }

    private fun updateLoading(v: Boolean) {
        // Unchanged values return early, so observers are not notified and nothing is logged.
        if (v == isLoadingState.value) return
        isLoadingState.value = v
        Log2.i("CoverViewModel", "setIsLoading: $v")
    }

    private fun cancelManifestTask() {
        // Disposes the finish signal before cancelling, then clears the field so startManifestLoad
        // can create a new task.
        val task = (manifestLoadTask ?: return)
        task.onFinishSignal.dispose()
        task.cancel()
        manifestLoadTask = null
    }

    fun loadLandscapeInfo() {
        // Native landscapes are read synchronously from LandscapeInfoCollection, and nothing is
        // updated if the lookup misses; every other kind restarts a manifest task.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            // Required because startManifestLoad throws when a task is still set.
            cancelManifestTask()
            startManifestLoad()
            return
        }

        val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId)
        if (landscapeInfo != null) {
            updateFromManifest(landscapeInfo)
        }
    }

    private fun startManifestLoad(): LandscapeManifestLoadTask {
        if (manifestLoadTask != null) {
            throw IllegalStateException("Manifest load task already created")
        }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.add(fromLambda { _: Event? ->
            if (task.isSuccess) {
                val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
                if (info != null) {
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = info
                    }
                    updateFromManifest(info)
                }
            }
            manifestLoadTask = null
        })
        manifestLoadTask = task
        task.start()
        return task
    }


    fun loadCover() {
        Log2.i("CoverViewModel", "loadCover: $landscapeItem")
        // Precondition: the previous load must have reported a final result, or the caller gets
        // IllegalStateException.
        if (isLoadingState.value) throw IllegalStateException("Already loading")
        AppUtil.flushQueue()
        updateLoading(true)
        // Drops any preview still pending from an earlier card before a new one starts.
        Picasso.get().cancelRequest(picassoTarget)
        loadLandscapeInfo()

        val landscapeId = landscapeItem.landscapeId
        val offlineCoverUrl = if (LandscapeInfo.isRemote(landscapeId)) {
            val url = PhotoLandscapeView.createFileDownloadUri(landscapeId, "photo.jpg")
            val landscapeDir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeId)
            val fileName = Uri.parse(url).lastPathSegment?:throw IllegalStateException("Required value was null.")
            Uri.fromFile(File(landscapeDir, fileName)).toString()
        } else {
            // local and content url landscapes are loaded by the thumbnail loader
            if (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)) {
                // Returns with isLoadingState still true; thumbnailCallback later ends loading or
                // starts the high-res load.
                coverLoader.load(landscapeItem)
                return
            }
            if (LandscapeInfo.isNative(landscapeId)) {
                LandscapeCoverImageLoader.buildCoverUrl(landscapeItem)
            } else {
                // Any other landscape kind gives null, which the elvis after this block turns into
                // IllegalStateException.
                null
            }
        }?: throw IllegalStateException("Required value was null.")

        if (LandscapeInfo.isNative(landscapeId)) {
            // The asset file name comes from LandscapeCatalog.toLandscapeName, so a native id maps
            // to landscape/cover/<name>.jpg.
            val lowResCoverUrl = "file:///android_asset/landscape/cover/${ LandscapeCatalog.toLandscapeName(landscapeId)}.jpg"

            picassoTarget.setCallback { bitmap ->
                Log2.i("CoverViewModel", "onBitmapLoaded: lowResNativeCover")
                bitmapCallback?.invoke(bitmap)
            }
            Picasso.get().load(lowResCoverUrl).into(picassoTarget)
        } else if (LandscapeInfo.isRemote(landscapeId)) {
            picassoTarget.setCallback { bitmap ->
                Log2.i("CoverViewModel", "onBitmapLoaded: lowResRemoteCover")
                bitmapCallback?.invoke(bitmap)
            }
            // The remote preview is centre-cropped to a square of thumbnailSize pixels on each
            // side.
            Picasso.get().load(landscapeItem.thumbnailPath).centerCrop().resize(thumbnailSize, thumbnailSize).into(picassoTarget)
        }

        // Runs on Main so state updates happen on the UI thread; loadJob is kept so onCleared can
        // cancel it.
        loadJob = CoroutineScope(ExceptionHandlers.exceptionHandler + Dispatchers.Main).launch {
            val bitmap = performOfflineImageLoadWithPicasso(offlineCoverUrl)
            if (bitmap != null) {
                updateLoading(false)
                // The full image is already at hand, so a late preview must not reach
                // bitmapCallback after it.
                Picasso.get().cancelRequest(picassoTarget)
                coverState.value = LoadingResult(bitmap, true)
            } else {
                // A cache miss falls back to the high-res loader, which reports through the
                // listeners wired in init.
                this@CoverViewModel.loadHighResCover(landscapeItem)
            }
        }
    }

    private suspend fun performOfflineImageLoadWithPicasso(url: String): Bitmap? {
        // Picasso's get() is synchronous and may not run on the main thread, so it is moved to IO;
        // the OFFLINE policy restricts the load to cached or local data.
        return withContext( Dispatchers.IO ){
            try {
                Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).get()
            } catch (e: java.io.IOException) {
                // Only IOException becomes a cache miss; other exceptions reach the scope's
                // exception handler.
                null
            }
        }
    }

    /**
     * Loads the high-res cover with LandscapeCoverImageLoader unless it is already loading.
     */
    fun loadHighResCover(landscapeItem: LandscapeViewItem) {
        Log2.i("CoverViewModel", "loadHighResCover:")
        // Skips the call while a high-res load is running, so thumbnail and offline fallbacks
        // cannot start a second one.
        if (landscapeInfoLoader.isLoading.value) {
            Log2.i("CoverViewModel", "loadHighResCover: already loading")
            return
        }
        landscapeInfoLoader.loadPhoto(landscapeItem)
    }

    /**
     * Opens the photo URL when the landscape has a photo author.
     */
    fun retry() {
        // Does nothing when the manifest has no photo author.
        retryAction?.invoke()
    }


    fun updateLandscapeInfo(landscapeInfo: LandscapeInfo) {
        updateFromManifest(landscapeInfo)
    }

    /**
     * Stops only the preview request and the manifest task; loadJob and a running high-res load
     * continue.
     */
    fun reset() {
        bitmapCallback = null
        Picasso.get().cancelRequest(picassoTarget)
        cancelManifestTask()
    }

    override fun onCleared() {
        cancelManifestTask()
        loadJob?.cancel()
        loadJob = null
        coverLoader.onLoaded.removeAll()
        coverLoader.dispose()
        bitmapCallback = null
        landscapeInfoLoader.dispose()
        isLoadingState.dispose()
        // coverState is cleared before the bitmap is recycled, so observers stop receiving it
        // before it becomes unusable.
        coverState.value?.let {
            coverState.value = null
            val bmp = it.bitmap
            if (bmp != null) {
                if (!bmp.isRecycled) {
                    bmp.recycle()
                }
            }
        }
        coverState.dispose()
        photoAuthorEvent.dispose()
        hasNightViewEvent.dispose()
    }

}
