/*
 * Holds the state of a photo-editing flow for one landscape and drives its background tasks: photo
 * loading, server-side sky-mask inference and saving. The UI registers callback fields and
 * observes `screenEvent` and `savingState`, while each task field is non-null only while that task
 * runs and is cleared in its finish handler. A received mask is applied to the landscape only once
 * the photo is loaded, so inference and photo loading can finish in either order. Saving may first
 * run `LandscapeNameTask` and then append the actual save step to the same `SaveTask`. `onCleared`
 * recycles bitmaps unless a save is still running or the landscape was kept for restore.
 */
package eraser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.config2.Analytics
import app.config2.ErrorReporter
import core.AppContext
import app.editor.EditorTool
import app.i18n.Localization
import app.math.AppUtil
import app.photo.PhotoData
import app.photoload.PhotoLoadTask
import app.request.MessageInfo
import app.bitmapcache.SaveLandscapeTask
import app.settings2.GeneralOptions
import app.obrorio.DisposeObroRioResultsTask
import app.storage.AppGlobals
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.task2.SaveTask
import rs.lib.task2.TaskEvent
import sky.inference.SkyInferenceLogger
import sky.inference.ObroRioInferenceTask
import sky.server.SkyInferenceParams
import valdero.log.ValdeRoLogger
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.DeviceBitmapStreamProvider
import yo.lib.utils.stream.ZipEntryFileStreamProvider

class EraserViewModel : ViewModel() {
    // UI callbacks
    var screenListener: ((EditorTool) -> Unit)? = null
    var backAction: (() -> Unit)? = null
    var retryAction: (() -> Unit)? = null
    var errorListener: ((MessageInfo) -> Unit)? = null
    var saveResultListener: ((Boolean) -> Unit)? = null
    var saveFailedAction: (() -> Unit)? = null
    var loadListener: ((PhotoData?) -> Unit)? = null

    var screenEvent: ObservableValue<EditorTool> = ObservableValue(null)
    val savingState = ObservableValue(false)

    private var params: Bundle = Bundle()
    var landscape: PhotoData? = null
    private var previousLandscape: PhotoData? = null
    private var saveTask: SaveTask? = null

    private var photoLoadTask: PhotoLoadTask? = null
    private var maskTask: ObroRioInferenceTask? = null
    var error: RsError? = null
        private set

    override fun onCleared() {
        screenEvent.removeAll()
        backAction = null
        retryAction = null
        errorListener = null
        saveFailedAction = null
        saveResultListener = null

        savingState.removeAll()
        // The landscape is kept alive while a save runs, and also when it has a photo bitmap and
        // was marked saved by `onSaveInstanceState`; otherwise its bitmaps are freed here.
        val ld = landscape
        if (ld != null) {
            if (!isSaving && (ld.photoBitmap == null || !ld.isSaved)) {
                ld.recycle()
            }
        }
        previousLandscape?.let {
            it.recycle()
        }
        loadListener = null
        cancelServerSkyInference()
    }

    private fun restoreLandscape() {
        // The current landscape is remembered in `previousLandscape`, so `onCleared` recycles it
        // later. It is then replaced by a fresh temporary copy built from it.
        landscape?.let {
            previousLandscape = it
            it.recycle()
            landscape = createCopyLandscape(it)
        }
    }

    /**
     * Returns true when `AppGlobals` is not initialized. Returns false only when storage exists
     * but is not ready, and in that case it first forgets the storage folder.
     */
    private fun isStorageReady(): Boolean {
        if (AppGlobals.initialized) {
            AppGlobals.landscapeStorage.let {
                if(!it.isReady()) {
                    it.forgetFolder()
                    return false
                }
            }
        }
        return true
    }

    fun runBackAction() {
        backAction?.invoke()
    }

    fun onBackClick() {
        backAction?.invoke()
    }

    /** The photo of the landscape could not be loaded: the error is shown to the user. */
    fun onPhotoLoadError() {
        ValdeRoLogger.logInfo(TAG, "onPhotoLoadError")
        errorListener?.invoke(MessageInfo(Localization.translate("Error"), true))
    }

    fun runRetryAction() {
        retryAction?.invoke()
    }

    fun onSaveInstanceState(outState: Bundle, requiresBackup: Boolean) {
        ValdeRoLogger.logInfo(TAG, "onSaveInstanceState: requiresBackup=%b", requiresBackup)

        // Marking the landscape as saved stops `onCleared` from recycling it while it has a photo
        // bitmap, so the parcelled data stays usable after a restore.
        if (requiresBackup) {
            landscape?.isSaved = true
        }

        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaving)
    }

    fun navigateToOutline() {
        screenEvent.setValue(EditorTool.OUTLINE)
    }

    fun onBackPressed(): Boolean {
        backAction?.invoke()
        return true
    }

    /**
     * Forward order is ROTATE, ERASER_CHOICE, SKY_EDITOR, HORIZON_LEVEL, CROP, and OUTLINE joins
     * at HORIZON_LEVEL. Calling it with CROP or any other screen throws.
     */
    private fun moveToNextScreen(screen: EditorTool) {
        screenEvent.setValue(when (screen) {
            EditorTool.ROTATE -> EditorTool.ERASER_CHOICE
            EditorTool.ERASER_CHOICE -> EditorTool.SKY_EDITOR
            EditorTool.SKY_EDITOR -> EditorTool.HORIZON_LEVEL
            EditorTool.HORIZON_LEVEL -> EditorTool.CROP
            EditorTool.OUTLINE -> EditorTool.HORIZON_LEVEL
            else -> throw IllegalArgumentException("No next screen for $screen")
        })
    }

    fun navigateToCrop() {
        screenEvent.setValue(EditorTool.CROP)
    }

    fun navigateToRotate() {
        // Entering the rotate screen starts mask inference early. `leaveScreen(ROTATE)` cancels
        // it.
        screenEvent.setValue(EditorTool.ROTATE)
        requestServerSkyInference()
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    fun onForwardClick(screen: EditorTool) {
        ValdeRoLogger.logInfo(TAG, "onForwardClick: $screen")

        moveToNextScreen(screen)
    }

    fun leaveScreen(screen: EditorTool) {
        if (screen == EditorTool.ROTATE) {
            cancelServerSkyInference()
        }

        // Listeners are removed before cancelling, so `loadListener` is not called for an
        // abandoned load.
        photoLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            photoLoadTask = null
        }
    }

    /**
     * Recycles the current landscape and clears the save task once a running save finishes.
     */
    fun releaseAfterSave() {
        // Does nothing when no save is running. Otherwise the landscape is recycled only after the
        // save's own finish handling.
        saveTask?.let {
            it.onFinishSignal.add {
                landscape?.recycle()
                saveTask = null
            }
        }
    }

    fun onResume() {}

    /**
     * Starts loading the photo of the current landscape.
     */
    fun startPhotoLoad(id: Int, forShareOrSave: Boolean) {
        if (photoLoadTask != null) {
            throw IllegalStateException("Task already running")
        }

        val ld = checkNotNull(landscape)
        var task: PhotoLoadTask
        task = PhotoLoadTask(ld, id, forShareOrSave)
        photoLoadTask = task
        task.onFinishSignal.add {
            ValdeRoLogger.logInfo(TAG, "onLoadFinished: %s", task.result)
            loadListener?.invoke(task.result)
            photoLoadTask = null
        }
        task.start()
    }

    /**
     * Runs when the name lookup inside a save finishes. A null name returns without adding a save
     * step, and the failed name task leaves the save unsuccessful. Otherwise the manifest is
     * replaced by a renamed copy, and a save step is appended to the same "successive" group. The
     * counter is stored only if that step succeeds, so the next lookup starts after the used
     * number.
     */
    private val landscapeNameHandler: (Event) -> Unit = handler@{
        val nameTask = (it as TaskEvent).task as LandscapeNameTask
        ValdeRoLogger.logInfo(TAG, "onFindLandscapeNameFinish: name=${nameTask.result}")
        val name = nameTask.result ?: return@handler
        val counter = nameTask.counter
        checkNotNull(saveTask)
        val ld = checkNotNull(landscape)
        val info = checkNotNull(ld.landscapeInfo)
        val manifest = info.manifest.copy()
        manifest.name = name
        info.manifest = manifest
        var saveStep = SaveLandscapeTask(ld, name)
        saveStep.removeSource = params.getBoolean("param_remove_source", false)
        saveStep.onFinishSignal.add { if (saveStep.isSuccess) (GeneralOptions::setLong).invoke("savedAuthorLandscapeCounter", counter) }
        saveTask?.add(saveStep, groupName = "successive")
    }

    /**
     * Returns the running task instead of starting a second one. The photo stream comes from the
     * document URI if there is one, and otherwise from the "photo.jpg" entry of the source photo's
     * landscape file.
     */
    fun requestServerSkyInference(): ObroRioInferenceTask {
        ValdeRoLogger.logInfo(TAG, "requestServerSkyInference")
        AppUtil.assertThread()
        maskTask?.let {
            return it
        }
        val ld = checkNotNull(landscape)
        val context = AppContext.instance.context
        val streamProvider: BitmapStreamProvider = ld.documentUri?.let {
            DeviceBitmapStreamProvider(context, it)
        } ?: ld.sourcePhoto?.let {
            ZipEntryFileStreamProvider(context, Uri.parse(checkNotNull(it.landscapeInfo).id), "photo.jpg")
        } ?: throw Error("NOT implemented")

        val task = ObroRioInferenceTask(streamProvider)
        maskTask = task
        // `maskTask` is cleared before the result is handled, so `isServerSkyInferenceRunning` is
        // false during `onMaskReceived`.
        task.onFinishSignal.add {
            maskTask = null
            if (task.resultMask == null) {
                this.error = task.error
            } else {
                onMaskReceived(task)
            }
        }
        task.start()
        return task
    }

    /**
     * Unlike `requestServerSkyInference`, this requires that no inference is running, and a
     * failure leaves `error` untouched.
     */
    fun requestSkyInferenceWithParams(taskParams: SkyInferenceParams): ObroRioInferenceTask {
        ValdeRoLogger.logMessage(TAG, "requestServerSkyInferenceWithParams")
        AppUtil.assertThread()
        check(maskTask == null)

        val task = ObroRioInferenceTask(taskParams)
        maskTask = task
        task.onFinishSignal.add {
            maskTask = null
            if (task.resultMask != null) {
                onMaskReceived(task)
            }
        }
        task.start()
        return task
    }

    private fun onMaskReceived(task: ObroRioInferenceTask) {
        ValdeRoLogger.logInfo(TAG, "onMaskReceived: success=${task.resultMask != null}")
        // Server-side results are disposed as soon as the task delivers, even when decoding below
        // fails.
        task.serverParams?.let {
            sendDisposeInferenceRequest(it)
        }
        val data = task.resultMask ?: return
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (bitmap == null) {
            ValdeRoLogger.logInfo(TAG, "onMaskReceived: error decoding mask")
            SkyInferenceLogger.logError("maskDecode")
            return
        }
        Analytics.instance.logEvent("server_sky_inference_success")

        // If the mask bitmap does not exist yet, the photo is still loading. The server mask is
        // applied when that load succeeds. Without a running load, the mask is dropped and the
        // state is reported.
        val ld: PhotoData = landscape ?: return
        if (ld.maskBitmap == null) {
            val photoLoadTask = photoLoadTask
            if (photoLoadTask != null) {
                ValdeRoLogger.logInfo(TAG, "onMaskReceived: waiting for photo load task")
                photoLoadTask.onFinishSignal.add {
                    if (!photoLoadTask.isSuccess) return@add
                    applyServerObroRio(ld, bitmap)
                }
            }
            if (this.photoLoadTask == null) ErrorReporter.instance.report(IllegalStateException("Photo NOT loaded"))
        } else {
            applyServerObroRio(ld, bitmap)
        }
    }

    /**
     * Throws if a save is already running. If storage is not ready, `saveFailedAction` is called
     * and no task starts.
     */
    fun saveLandscape() {
        ValdeRoLogger.logInfo(TAG, "saveLandscape")
        if (saveTask != null) {
            throw IllegalStateException("Save task already running")
        }

        if (!isStorageReady()) {
            saveFailedAction?.invoke()
            return
        }

        val ld = checkNotNull(landscape)
        savingState.setValue(true)
        val saveTask = SaveTask()
        if (ld.sourcePhoto == null && ld.hasSource()) { // a free landscape name is looked up before saving
            val nameTask = LandscapeNameTask()
            nameTask.onFinishSignal.add(landscapeNameHandler)
            saveTask.add(nameTask, groupName = "successive")
        } else {
            saveTask.add(SaveLandscapeTask(ld, null))
        }

        this.saveTask = saveTask
        // On finish, `savingState` is reset before the listeners run. On failure the error message
        // comes before `saveResultListener(false)`.
        saveTask.onFinishSignal.add {
            this.saveTask = null
            ValdeRoLogger.logInfo(TAG, "saveLandscape: success=${saveTask.isSuccess}")
            savingState.setValue(false)
            if (!saveTask.isSuccess) {
                errorListener?.invoke(MessageInfo(Localization.translate("Error"), true))
            }
            saveResultListener?.invoke(saveTask.isSuccess)
        }
        saveTask.start()
    }

    fun sendDisposeInferenceRequest(taskParams: SkyInferenceParams) {
        ValdeRoLogger.logInfo(TAG, "sendDisposeInferenceTaskResultsRequest: $taskParams")
        DisposeObroRioResultsTask(taskParams).start()
    }

    fun revertToPreviousLandscape() {
        // Does nothing unless the landscape has a source photo. In that case the current copy is
        // recycled and the source becomes current again.
        val ld = landscape ?: return
        val sourcePhoto = ld.sourcePhoto ?: return
        ld.recycle()
        landscape = sourcePhoto
    }

    fun cancelServerSkyInference() {
        // Listeners are removed before cancelling, so neither `error` nor `onMaskReceived` runs.
        // Server results are still disposed if the server parameters are already known.
        maskTask?.let {
            it.onFinishSignal.removeAll()
            maskTask = null
            it.cancel()
            it.serverParams?.let { params ->
                sendDisposeInferenceRequest(params)
            }
        }
    }

    fun onNavigateToEdit() {
        ValdeRoLogger.logInfo(TAG, "onNavigateToEdit")
        val ld = landscape ?: return
        val info = checkNotNull(ld.landscapeInfo)
        // For an auto-masked sky, editing continues on a temporary copy that shares the mask, edit
        // state, rotation, crop and scale. The original becomes the copy's source, which
        // `revertToPreviousLandscape` returns to.
        if (info.defaultView.manifest.wasSkyAutoMasked) {
            ld.prepareForCopy()
            val copy = createCopyLandscape(ld)
            landscape = copy
            copy.maskBitmap = ld.maskBitmap
            copy.editState = ld.editState
            copy.rotation = ld.rotation
            copy.cropRect = ld.cropRect
            copy.scale = ld.scale
            val sourceManifest = info.manifest
            val copyInfo = checkNotNull(copy.landscapeInfo)
            val manifest = copyInfo.manifest.copy()
            manifest.views.clear()
            // every view of the new manifest keeps the sky and the source view's horizon level
            for (sourceView in sourceManifest.views) {
                val view = LandscapeViewManifest(sourceView.id)
                view.wantSky = true
                view.horizonLevel = sourceView.horizonLevel
                manifest.views.add(view)
            }
            // Orientation info is copied only for orientations 1 and 2, and only where the source
            // manifest has it.
            for (orientation in listOf(1, 2)) {
                val orientationInfo = info.manifest.getOrientationInfo(orientation) ?: continue
                manifest.setOrientationInfo(orientation, orientationInfo)
            }
            copyInfo.manifest = manifest
        }
        screenListener?.invoke(EditorTool.SKY_EDITOR)
    }

    fun onNavigateToWelcome() {
        ValdeRoLogger.logInfo(TAG, "onNavigateToWelcome")
        val info = landscape?.landscapeInfo ?: return
        // Throws if the default view still wants sky.
        check(!info.defaultView.manifest.wantSky)
        restoreLandscape()
        screenListener?.invoke(EditorTool.ERASER_CHOICE)
    }

    val isServerSkyInferenceRunning: Boolean get() {
        // The task is cleared in its finish handler, and the `isFinished` check also covers the
        // time before that handler runs.
        return maskTask?.let {
            !it.isFinished
        } ?: false
    }

    val isPhotoLoading: Boolean get() {
        return photoLoadTask != null
    }

    val isSaving: Boolean get() {
        return saveTask != null
    }

    companion object {
        private val TAG = "EraserViewModel"

        /**
         * The mask is copied to a mutable ARGB_8888 bitmap and redrawn through an SRC_IN colour
         * filter, which keeps the mask's alpha and replaces its colour. The result is scaled to
         * the size of the existing mask bitmap; for example, a 512x384 server mask becomes
         * 2048x1536 for a 2048x1536 mask. The input `mask` is recycled and must not be used by the
         * caller afterwards.
         */
        fun applyServerObroRio(photoData: PhotoData, mask: Bitmap) {
            val scaledMaskBitmap = mask.copy(Bitmap.Config.ARGB_8888, true)
            val c = Canvas(scaledMaskBitmap)
            val paint = Paint()
            paint.colorFilter = PorterDuffColorFilter(-0x240000, PorterDuff.Mode.SRC_IN)
            c.drawBitmap(mask, Matrix(), paint)
            mask.recycle()
            val targetMaskBitmap = checkNotNull(photoData.maskBitmap)
            val maskBitmap = Bitmap.createScaledBitmap(scaledMaskBitmap, targetMaskBitmap.width, targetMaskBitmap.height, false)
            scaledMaskBitmap.recycle()
            photoData.photoBitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }

            ValdeRoLogger.logInfo(TAG, "applyServerObroRio: mask scaled to ${maskBitmap.width}x${maskBitmap.height}")
            photoData.photoBitmap = maskBitmap
            val skyInfo = checkNotNull(photoData.landscapeInfo)
            // A changed copy of the manifest is assigned back, instead of mutating the shared
            // instance, so the default view is marked auto-masked and sky-wanting.
            val manifest = skyInfo.manifest.copy()
            val view = manifest.defaultView
            view.wasSkyAutoMasked = true
            view.wantSky = true
            skyInfo.manifest = manifest
        }

        /**
         * The copy gets a new "#temp" info of type "picture" with only the source's name. Views
         * and orientation data are not carried over.
         */
        fun createCopyLandscape(sourceLandscape: PhotoData): PhotoData {
            val info = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            val sourceInfo = checkNotNull(sourceLandscape.landscapeInfo)
            manifest.name = sourceInfo.manifest.name
            info.manifest = manifest
            return PhotoData(info, sourceLandscape)
        }
    }
}
