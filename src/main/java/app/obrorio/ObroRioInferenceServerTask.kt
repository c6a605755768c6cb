/*
 * Drives one sky-mask inference round trip as a task group. It either uploads photo bytes first,
 * or, given task params from an earlier job, starts with a download. Each server reply is either
 * mask bytes, which end the flow in resultBytes, or a status. A status schedules a capped delay
 * task whose finish submits another download, so the flow alternates wait and download until bytes
 * arrive, the server reports failed, or too many statuses come back. status always holds the
 * latest status and supplies the params for the next download.
 */
package app.obrorio

import android.text.format.DateUtils
import app.config2.Dispatcher
import logging.logMessage
import model.SkyMaskResult
import model.SkyMaskStatus
import model.SkyMaskTaskParams
import rs.lib.mp.RsError
import rs.lib.task2.ResultTask
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.task.DebugDelayTask
import sky.inference.SkyInferenceLogger
import kotlin.math.min

class ObroRioInferenceServerTask : TaskGroup {

    var status: SkyMaskStatus? = null
        private set
    var resultBytes: ByteArray? = null
        private set
    private var startTime: Long = 0
    private var downloadFailed: Boolean = false
    private var requestCount: Int = 0
    private var downloadTask: ResultTask<SkyMaskResult>? = null
    private var photoBytes: ByteArray? = null
    private var taskParams: SkyMaskTaskParams? = null

    /**
     * Leaves both photoBytes and taskParams null, so doInit throws.
     */
    constructor() : super()

    /**
     * Resumes an existing server job: doInit skips the upload and goes straight to a download.
     */
    constructor(taskParams: SkyMaskTaskParams) {
        photoBytes = null
        this.taskParams = taskParams
    }

    constructor(photoBytes: ByteArray) {
        this.photoBytes = photoBytes
        taskParams = null
    }

    /**
     * Runs when a download task finishes. A null result means that task hit an HTTP, parse or I/O
     * error. A status counts toward the request limit, while bytes become the final result and
     * nothing more is scheduled.
     */
    private fun handleDownloadMaskResult(result: SkyMaskResult?) {
        // Stops a cancelled group from scheduling new children.
        if (isCancelled()) return
        logMessage("ObroRioInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
            return
        }
        val status = result.status
        if (status != null) {
            requestCount++
            handleTaskStatus(status)
            return
        }
        val bytes = result.bytes
        if (bytes == null) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
        } else {
            resultBytes = bytes
        }
    }

    private fun handleTaskStatus(newStatus: SkyMaskStatus) {
        logMessage("ObroRioInferenceServerTask", "handleTaskStatus: status=$newStatus, requestCount=$requestCount")
        if ("failed" == newStatus.status) {
            errorFinishThreadSafe(RsError("inferenceError", newStatus.message, null))
            return
        }
        // With MAX_REQUESTS at 5, five status replies from downloads each schedule another wait,
        // and the sixth makes requestCount 6 and fails the group. A status returned by the upload
        // is not counted.
        if (requestCount > MAX_REQUESTS) {
            SkyInferenceLogger.logError("coupons_$MAX_REQUESTS")
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
        } else {
            // Stored so that the next submitDownloadMaskTask reads its task params from this
            // status.
            status = newStatus
            SkyInferenceLogger.logTime(newStatus.timeMillis)
            submitWaitTask(newStatus.timeMillis)
        }
    }

    /**
     * Only upload results come through here and never touch requestCount. A failed status ends
     * with inferenceError, and any other status starts the wait-then-download cycle.
     */
    private fun handleUploadPhotoResult(result: SkyMaskResult) {
        logMessage("ObroRioInferenceServerTask", "handleUploadPhotoResult: $result")
        val bytes = result.bytes
        if (bytes == null) {
            if (isCancelled()) return
            // A result with neither bytes nor status schedules nothing further.
            val status = result.status ?: return
            if ("failed" != status.status) {
                this.status = status
                SkyInferenceLogger.logTime(status.timeMillis)
                submitWaitTask(status.timeMillis)
                return
            }
            errorFinishThreadSafe(RsError("inferenceError", status.message, null))
        } else {
            resultBytes = bytes
        }
    }

    private fun onUploadPhotoError() {
        logMessage("ObroRioInferenceServerTask", "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error", null, null))
    }

    private fun onWaitTaskFinish() {
        logMessage("ObroRioInferenceServerTask", "onWaitTaskFinish")
        if (isCancelled()) return
        if (downloadFailed) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null))
        } else {
            submitDownloadMaskTask()
        }
    }

    private fun submitDownloadMaskTask() {
        logMessage("ObroRioInferenceServerTask", "submitDownloadMaskTask")
        // checkNotNull throws if no status exists; doInit and both status handlers set status
        // before any download is submitted.
        val task = DownloadObroRioTask(checkNotNull(status?.taskParams))
        downloadTask = task
        task.onFinishSignal.add {
            val task = checkNotNull(downloadTask)
            handleDownloadMaskResult(task.result)
        }
        add(task, true)
    }

    private fun submitUploadPhotoTask() {
        logMessage("ObroRioInferenceServerTask", "submitUploadPhotoTask:")
        // Only reached from doInit after photoBytes was checked to be non-null.
        val task = UploadObroRioPhotoTask(checkNotNull(photoBytes))
        task.onFinishSignal.add {
            val result = task.result
            if (result == null) {
                onUploadPhotoError()
            } else {
                handleUploadPhotoResult(result)
            }
        }
        add(task, true)
    }

    private fun submitWaitTask(timeMs: Long) {
        logMessage("ObroRioInferenceServerTask", "submitWaitTask: $timeMs (${timeMs / 1000} sec)")
        SkyInferenceLogger.logStep("wait", timeMs)
        // The wait is capped at one minute before polling again
        val task = DebugDelayTask(min(timeMs, DateUtils.MINUTE_IN_MILLIS))
        task.onFinishSignal.add {
            onWaitTaskFinish()
        }
        add(task)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Measured from doInit, so the total covers the upload, every wait and every download.
        SkyInferenceLogger.logStep("total", Dispatcher.now() - startTime)
    }

    override fun doInit() {
        startTime = Dispatcher.now()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams != null) {
            val params = checkNotNull(taskParams)
            // A synthesized status carries the given params, so submitDownloadMaskTask can read
            // them the same way it does after a server status.
            status = SkyMaskStatus(1, params, null, null)
            submitDownloadMaskTask()
        } else {
            throw Error("Not implemented")
        }
    }

    companion object {
        // Maximum number of status responses accepted before giving up
        private const val MAX_REQUESTS = 5
    }
}
