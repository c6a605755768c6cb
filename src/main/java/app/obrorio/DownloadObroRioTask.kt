/*
 * Fetches the state of a server-side mask job with a GET to the session/task URL and turns the
 * reply into a SkyMaskResult. An image body becomes mask bytes. A JSON body becomes a parsed
 * status, which ObroRioInferenceServerTask uses to decide whether to wait and poll again. result
 * stays null after an HTTP error, an unparsable status, an empty body, an unknown content type or
 * an exception, and the group treats null as a download failure.
 */
package app.obrorio

import app.json2.JsonUtils
import logging.logException
import model.SkyMaskResult
import model.SkyMaskStatus
import model.SkyMaskTaskParams
import net.httpClient
import okhttp3.Request
import server.ServerConfig
import rs.lib.task2.ResultTask
import sky.inference.SkyInferenceLogger

internal class DownloadObroRioTask(private val taskParams: SkyMaskTaskParams) : ResultTask<SkyMaskResult>() {

    override var result: SkyMaskResult? = null

    override fun doRun() {
        val url = "${ServerConfig.skyMaskUrl}/${taskParams.sessionId}/${taskParams.taskId}"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        try {
            val client = httpClient()
            client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                SkyInferenceLogger.logError("downloadMaskHttp")
                // This return leaves both the use lambda and doRun, so the generic downloadMask
                // error below is not logged as well; the JSON parse failure works the same way.
                return
            }
            val bytes = response.body?.byteStream()?.readBytes()
            val contentType = response.body?.contentType()?.toString() ?: ""
            if (bytes != null) {
                // Content type is matched by substring, so image/png and application/json;
                // charset=utf-8 both match; any other type leaves result null.
                if (contentType.contains("image")) {
                    SkyInferenceLogger.logProcessingTime(response)
                    result = SkyMaskResult().apply { this.bytes = bytes }
                } else if (contentType.contains("json")) {
                    val json = JsonUtils.parse(String(bytes, charset = Charsets.UTF_8))
                    val status = SkyMaskStatus.fromJson(json)
                    if (status == null) {
                        SkyInferenceLogger.logError("downloadMaskJsonParse")
                        return
                    }
                    result = SkyMaskResult().apply { this.status = status }
                }
            }
            }
        } catch (e: Exception) {
            SkyInferenceLogger.logError("downloadMaskIO")
            logException(e)
            return
        }
        // Reached only when the body was read without an exception, so this catches a missing body
        // or an unrecognized content type.
        if (result == null) {
            SkyInferenceLogger.logError("downloadMask")
        }
    }
}
