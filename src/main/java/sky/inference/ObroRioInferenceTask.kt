package sky.inference

import app.config2.Analytics
import maskserver.MaskInfo
import maskserver.ServerParams
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask
import valdero.log.ValdeRoLogger
import app.obrorio.PreparePhotoForInferenceTask
import app.obrorio.ObroRioInferenceServerTask
import yo.lib.utils.stream.BitmapStreamProvider

/**
 * Runs sky mask inference either with ready server task parameters or by preparing the photo first,
 * then exposes the resulting mask bytes after completion.
 */
class ObroRioInferenceTask : CompositeTask {
    /**
     * Creates a task that requests sky mask inference with the given server task parameters.
     */
    constructor(serverTaskParams: ServerParams) {
        this.serverParams = serverTaskParams
    }

    /**
     * Creates a task that prepares [photoStreamProvider] before requesting sky mask inference.
     */
    constructor(photoStreamProvider: BitmapStreamProvider) {
        this.photoStream = photoStreamProvider
    }

    /**
     * Returns the mask bytes received from the inference server once the task finishes successfully.
     */
    var resultMask: ByteArray? = null
        private set

    /** The server job of this inference, once known; its results are disposed with it. */
    var serverParams: ServerParams? = null
        private set

    /**
     * Returns the mask metadata received from the inference server for the generated result.
     */
    var resultMaskInfo: MaskInfo? = null
        private set

    private var photoStream: BitmapStreamProvider? = null
    private val maxDimension: Int = 1920

    override fun doInit() {
        Analytics.logEvent("server_sky_inference", null)

        // A photo stream takes precedence: it must be prepared and uploaded before inference,
        // otherwise the ready server parameters are used directly.
        if (photoStream != null) {
            startPhotoPreparation()
        } else {
            startServerTask()
        }
    }

    private fun startPhotoPreparation() {
        ValdeRoLogger.logMessage("ObroRioInferenceTask", "submitPreparePhotoTask")
        // The photo is scaled so neither side exceeds maxDimension before it is sent.
        val task = PreparePhotoForInferenceTask(
            checkNotNull(this.photoStream),
            this.maxDimension
        )
        task.onFinishSignal.addCallback {
            this.onPhotoPrepared(task)
        }
        this.add(task)
    }

    private fun startServerTask() {
        val task = ObroRioInferenceServerTask(
            checkNotNull(this.serverParams)
        )
        // Cancelled server tasks produce no result and no error log; a null result means failure
        // and only its error is logged.
        task.onFinishSignal.addHandler {
            if (!task.isCancelled()) {
                val resultBytes = task.resultBytes
                if (resultBytes == null) {
                    handleServerTaskFinished(task)
                } else {
                    handleMaskReceived(task.status, resultBytes)
                }
            }
        }
        this.add(task)
    }

    /**
     * A failed preparation fails this whole task; if this task was cancelled meanwhile, no
     * inference request is submitted.
     */
    private fun onPhotoPrepared(task: PreparePhotoForInferenceTask) {
        ValdeRoLogger.logMessage("ObroRioInferenceTask", "onPreparingPhotoForInferenceFinished")
        val photoBytes = task.preparedBytes
        if (photoBytes == null) {
            SkyInferenceLogger.logError("preparingPhotoForInference")
            errorFinishThreadSafe(rs.lib.mp.RsError("error", "Problem preparing photo for inference"))
        } else if (!this.isCancelled()) {
            submitInference(photoBytes)
        }
    }

    private fun submitInference(photoBytes: ByteArray) {
        val task = ObroRioInferenceServerTask(photoBytes)
        task.onFinishSignal.addHandler {
            if (!task.isCancelled()) {
                val resultBytes = task.resultBytes
                if (resultBytes == null) {
                    handleServerTaskFinished(task)
                } else {
                    handleMaskReceived(task.status, resultBytes)
                }
            }
        }
        this.add(task)
    }

    /**
     * Both fields are set together, so a non-null resultMask always comes with the server's mask
     * info from the same response.
     */
    private fun handleMaskReceived(maskInfo: MaskInfo?, maskBytes: ByteArray) {
        resultMaskInfo = maskInfo
        resultMask = maskBytes
    }

    /**
     * Only errors that carry details are logged; the error is not rethrown here.
     */
    private fun handleServerTaskFinished(task: ObroRioInferenceServerTask) {
        if (task.error != null) {
            task.error?.details?.let { errorText ->
                SkyInferenceLogger.logError("s $errorText")
            }
        }
    }
}
