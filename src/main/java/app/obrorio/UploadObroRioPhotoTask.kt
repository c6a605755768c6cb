/*
 * Uploads a prepared JPEG as a multipart form to the skyMask URL, with the client id in the query
 * string. It maps the reply onto a SkyMaskResult the same way DownloadObroRioTask does: image
 * content becomes mask bytes and JSON becomes a status. The body is wrapped in ProgressSink only
 * to time the upload between its start and finish callbacks. result stays null on HTTP errors,
 * parse failures, unknown content types or exceptions, and ObroRioInferenceServerTask treats null
 * as an upload error.
 */
package app.obrorio

import app.config2.Dispatcher
import app.json2.JsonUtils
import app.progress.ProgressSink
import logging.logException
import logging.logMessage
import model.SkyMaskResult
import model.SkyMaskStatus
import net.httpClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.task2.ResultTask
import sky.inference.SkyInferenceLogger
import server.ServerConfig

internal class UploadObroRioPhotoTask(private val photoBytes: ByteArray) : ResultTask<SkyMaskResult>() {

    override var result: SkyMaskResult? = null

    override fun doRun() {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "photo.jpg",
                RequestBody.create("image/jpeg".toMediaTypeOrNull(), photoBytes)
            )
            .addFormDataPart("k_blur", "1")
            .addFormDataPart("s_blur", "1")
            .build()

        val cid = "cid=" + ServerConfig.clientId
        // A local var captured by the listener, so onStart can hand its timestamp to onFinish.
        var startTime: Long = 0
        val uploadListener = object : ProgressSink.ProgressListener {
            override fun onStart() {
                logMessage("ObroRioInferenceServerTask", "photo upload started: ${requestBody.contentLength()} bytes ")
                startTime = Dispatcher.now()
            }

            // Per-chunk progress is ignored; only the start and finish times are recorded.
            override fun onProgress(deltaBytes: Int) = Unit

            override fun onFinish() {
                logMessage("ObroRioInferenceServerTask", "photo upload finished")
                SkyInferenceLogger.logStep("photo upload", Dispatcher.now() - startTime)
            }
        }
        val request = Request.Builder()
            .url("${ServerConfig.skyMaskUrl}?$cid")
            .post(ProgressSink(requestBody, uploadListener))
            .build()

        try {
            val httpClient = httpClient()
            val response = httpClient.newCall(request).execute()
            response.use {
                // Returning here leaves doRun, so the generic photoUpload error below is not
                // logged as well.
                if (!response.isSuccessful) {
                    SkyInferenceLogger.logError("photoUploadHttp")
                    return
                }
                val bytes = response.body?.byteStream()?.readBytes()
                val contentType = response.body?.contentType()?.toString() ?: ""
                if (bytes != null) {
                    // An image reply is already the finished mask; the group stores it and
                    // schedules no polling.
                    if (contentType.contains("image")) {
                        SkyInferenceLogger.logProcessingTime(response)
                        result = SkyMaskResult().apply { this.bytes = bytes }
                    } else if (contentType.contains("json")) {
                        val json = JsonUtils.parse(String(bytes, charset = Charsets.UTF_8))
                        val status = SkyMaskStatus.fromJson(json)
                        if (status == null) {
                            SkyInferenceLogger.logError("photoUploadJsonParse")
                            return
                        }
                        result = SkyMaskResult().apply { this.status = status }
                    }
                }
            }
        } catch (e: Exception) {
            logException(e)
            SkyInferenceLogger.logError("photoUploadIO")
            return
        }
        // Reached only without an exception, so this flags an empty body or an unrecognized
        // content type.
        if (result == null) {
            SkyInferenceLogger.logError("photoUpload")
        }
    }
}
