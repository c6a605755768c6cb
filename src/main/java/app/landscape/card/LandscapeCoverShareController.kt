package app.landscape.card

import actions.LandscapeCoverImageLoader
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.actionmode.LandscapeViewItem
import app.backstack.ShareController
import app.config.AppRegistry
import app.config.StoreLinks
import app.config.StoreType
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.coroutines2.ExceptionHandlers
import app.coroutines3.CoroutineDispatchers
import app.dialogs.getBitmap
import app.file.FileUtils
import app.i18n.Localization
import app.landscape.LandscapeCatalog
import app.math.MathUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yo.host.worker.HandlerExecutor
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Builds a shareable cover image and link for a landscape and reports through the callbacks, any
 * of which may be null. release() clears them.
 */
class LandscapeCoverShareController(context: Context)  {
    /**
     * With the unconfined dispatcher a launched job runs on the caller's thread until it first
     * suspends, so file and bitmap work is moved to defaultScheduler.
     */
    private val scope: CoroutineScope = CoroutineScope(ExceptionHandlers.exceptionHandler + CoroutineDispatchers.getUnconfinedDispatcher())
    var onUrlReady: ((String?)->Unit)? = null
    var onShareIntent: ((Intent)->Unit)? = null
    var onBusyChanged: ((Boolean)->Unit)? = null
    private val appContext = context
    private var shareJob: Job? = null

    /**
     * Once the share directory holds 3 or more files, every file in it is deleted, not only the
     * extra ones. With fewer files, or when the listing fails, nothing is removed.
     */
    private fun trimCache() {
        val dir = shareDir

        if(!dir.exists()) return

        val fileArray = dir.listFiles()

        val tail = 3
        if(fileArray == null || fileArray.size < tail) return

        for(file in fileArray) {
            file.delete()
        }
    }

    private val shareDir: File
        get() = File(appContext.externalCacheDir, "share")

    /**
     * Reuses an existing file for this landscape. Otherwise the source is loaded with Picasso in
     * OFFLINE mode, so only an already cached image succeeds. Returns null on a cache miss or a
     * failed save.
     */
    private fun prepareHighResCoverFile(item: LandscapeViewItem): File? {
        val id = item.landscapeId
        val name = LandscapeCatalog.toLandscapeName(id)
        val file = File(shareDir, name + "_cover.jpg")
        if(!file.exists()) {
            val uri = LandscapeCoverImageLoader.buildCoverUrl(item)
            Log2.log(TAG, "prepareHighResCoverFile: uri=$uri")
            if (!saveRemoteCover(uri, file)) return null
        }
        return file
    }

    private fun landscapeCoverFile(item: LandscapeViewItem): File? {
        val id = item.landscapeId
        val name = LandscapeCatalog.toLandscapeName(id)
        val contentFilePath = "landscape/cover/$name.jpg"
        val input = appContext.assets.open(contentFilePath)
        val file = File(shareDir, name + "_cover_lr.jpg")
        if (!input.use { file.exists() || FileUtils.saveStream(it, shareDir, file.name) }) {
            Log2.log(TAG, "problem saving file "+file.name)
            return null
        }
        return file
    }
    /**
     * Shares the downloaded photo.jpg. Returns null when it is missing or its bounds can't be
     * read.
     */
    private fun photoCoverFile(item: LandscapeViewItem): File? {
        val id = item.landscapeId

        val name = PhotoLandscape.parseShortId(id)
        val file = File(shareDir, name + "_cover.jpg")

        if(!file.exists()) {
            val landscapeDir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(item.landscapeId)

            val localCoverFile = File(landscapeDir, "photo.jpg")
            if(!localCoverFile.exists()) {
                return null
            }

            val sourceCoverFile = localCoverFile

            val maxHeight = 760

            val options = BitmapFactory.Options()
            // Reads only the image size, without allocating pixels. On a failed decode the sizes
            // stay negative, which the checks below catch.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(sourceCoverFile.absolutePath, options)
            val sourceWidth = options.outWidth
            val sourceHeight = options.outHeight
            if (sourceWidth < 0) return null
            if (sourceHeight < 0) return null
            // A photo no taller than 760 is shared as the source file itself, not as a copy in the
            // share directory.
            if (sourceHeight <= maxHeight) return sourceCoverFile
            val height = maxHeight
            // Keeps the aspect ratio. For example, 2000x1500 gives round(760 / 1500 * 2000) =
            // 1013, so the result is 1013x760.
            val width = MathUtils.roundToInt(height.toFloat() / sourceHeight * sourceWidth)
            val builder = Picasso.get().load("file://" + sourceCoverFile.absolutePath)
            builder.networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).resize(width, height)
            val bitmap = getBitmap(builder) ?: return null
            if (!saveBitmapAsJpeg(bitmap, file)) {
                return null
            }
        }
        return file
    }

    /**
     * Photo landscapes use the local photo. Native ones try the cached high-res cover first, then
     * fall back to the bundled low-res asset. trimCache runs before the new file is written, so
     * that file is never deleted by it.
     */
    private suspend fun createCoverFile(item: LandscapeViewItem): File? {
        var file: File? = null
        val id = item.landscapeId
        if(!LandscapeInfo.isNative(id)) {
            return withContext(CoroutineDispatchers.getDefaultScheduler()) {

                trimCache()
                photoCoverFile(item)
            }
        }

        trimCache()

        file = withContext(CoroutineDispatchers.getDefaultScheduler()) {
            prepareHighResCoverFile(item)
        }

        if(file != null) return file

        return withContext(CoroutineDispatchers.getDefaultScheduler()) {
            landscapeCoverFile(item)
        }
    }

    private fun saveRemoteCover(uri: String, file: File) : Boolean {
        val builder = Picasso.get().load(uri)
        builder.networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = getBitmap(builder) ?: return false

        val res = saveBitmapAsJpeg(bitmap, file)
        if(!res) {
            Log2.log(TAG, "problem saving file " +file.name)
            return false
        }

        return res
    }

    /**
     * Waits for the task to complete whether or not it succeeds. The caller checks isSuccessful
     * before reading the result.
     */
    private suspend fun createDynamicLinkAsync(item: LandscapeViewItem): Deferred<Task<ShortDynamicLink>> {
        return scope.async {
            val completion = Channel<Unit>(1)
            val task = ShareController.createDynamicLink(item.landscapeId)

            // Suspends until the listener reports that the task has completed
            task.addOnCompleteListener(HandlerExecutor.getInstance(), {
                completion.trySend(Unit)
            })
            completion.receive()

            Log2.log(TAG, "dynamic link task finished "+task.isSuccessful)

            return@async task
        }
    }

    /**
     * Recycles the bitmap, so the caller must not use it after this call. JPEG quality is 60.
     */
    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        val dir = shareDir
        dir.mkdirs()
        val buf = ByteArrayOutputStream()
            val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, buf)
            bitmap.recycle()
            buf.flush()
            if(!success) {
                return false
            }
            val input = ByteArrayInputStream(buf.toByteArray())

            val result = FileUtils.saveStream(input, file.parentFile, file.name)
            input.close()
            buf.close()
        return result
    }

    /**
     * Busy is signalled only while the cover file is built, not while the link is created. Each
     * call replaces shareJob.
     */
    fun shareAsync(landscapeItem: LandscapeViewItem) {
        this.shareJob = scope.launch {
            onBusyChanged?.invoke(true)

            val file = createCoverFile(landscapeItem)

            onBusyChanged?.invoke(false)

            var coverContentUri: Uri? = null
            if(file != null) {
                try {
                    // The authority must match a FileProvider declared for the app. getUriForFile
                    // throws when the file lies outside that provider's configured paths.
                    coverContentUri = FileProvider.getUriForFile(appContext, "yo.app.fileprovider", file)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Log2.log(TAG, "shareAsync: error getting uri from FileProvider")
                    Log2.error(t)

                    if(!file.exists()) {
                        with(ErrorReporter.entry) {
                            setExtra("cover_file", file.absolutePath)
                            report(RuntimeException("Cover file does NOT exist"))
                        }
                    } else {
                        onUrlReady?.invoke("Failed to find configured root")
                    }
                }
            }

            var url = StoreLinks.getShortUrl()
            // On the HUAWEI store no dynamic link is created, so the plain store link is shared.
            if(AppRegistry.store != StoreType.HUAWEI) {
                val dynLinkAsync = createDynamicLinkAsync(landscapeItem)
                val dynLinkTask = dynLinkAsync.await()
                if (dynLinkTask.isSuccessful) {
                    val result = dynLinkTask.result
                    url = result?.let { it.shortLink  }.toString()

                    if (DebugFlags.isDebug) {
                        dynLinkTask.result?.previewLink
                    }

                } else {
                    Log2.log(TAG, "problem preparing a dynamic link")
                }
            }

            // The intent is sent only when both the file and its content URI exist. A failed URI
            // lookup was already handled in the catch above.
            if(file != null) {
                if (coverContentUri != null) {
                    Log2.log(TAG, "shareAsync: sending url=" + url + ", cover=" + coverContentUri)
                    startShareIntent(checkNotNull(LandscapeInfoCollection[landscapeItem.landscapeId]), coverContentUri, url)
                }
            } else {
                onUrlReady?.invoke(null)
            }

            // Cleared on completion so that release() has no finished job to cancel.
            if (this@LandscapeCoverShareController.shareJob === coroutineContext[Job]) {
                this@LandscapeCoverShareController.shareJob = null
            }
        }
    }

    /**
     * Callbacks are dropped before cancelling, so a job that is still running can no longer call
     * into the released owner.
     */
    fun release() {
        onUrlReady = null
        onBusyChanged = null
        onShareIntent = null

        if(shareJob != null) {
            shareJob!!.cancel()
            shareJob = null
        }
    }

    /**
     * The chooser intent is handed to onShareIntent rather than started here. NEW_TASK lets the
     * receiver start it from a non-activity context.
     */
    private fun startShareIntent(info: LandscapeInfo, coverUrl: Uri?, url: String) {
        val appTitle = Localization.translate("YoWindow Weather") + " | " + Localization.translate("Landscape")
        val name = checkNotNull(info.manifest.name)
        val title = appTitle + " | " + Localization.translate(name)
        val description = Localization.translate("Landscape") + " \"" + Localization.translate(name) + "\" " + url + "\n#" + Localization.translate("YoWindow Weather") + "\n"

        val htmlText = """
            <a href="$url">${Localization.translate("Landscape")} "${Localization.translate(name)}"</a>
#${Localization.translate("YoWindow Weather")}
            <br/>
            """.trimIndent()

        val share = Intent()

        val ACTION_SHARE = "android.intent.action.SEND"

        share.action = ACTION_SHARE
        share.putExtra(Intent.EXTRA_SUBJECT, title)
        share.putExtra(Intent.EXTRA_TEXT, description)
        share.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        if(coverUrl != null) {
            share.type = "image/jpeg"
            share.putExtra(Intent.EXTRA_STREAM, coverUrl)
        } else {
            share.type = "text/html"
        }
        share.flags = share.flags or Intent.FLAG_ACTIVITY_NEW_TASK

        val intent = Intent.createChooser(share, Localization.translate("Share"))
        onShareIntent?.invoke(intent)
    }

    companion object {
        private const val TAG = "LandscapeCoverShareController"
    }
}
