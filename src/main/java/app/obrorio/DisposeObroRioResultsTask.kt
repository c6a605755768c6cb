/*
 * Sends an empty POST to the skyMask URL built from the session ID and task ID, ending in a done
 * segment, and logs only whether the reply was successful. Any exception from the call is caught
 * and logged instead of leaving doRun.
 */
package app.obrorio

import app.config2.Log2
import net.httpClient
import model.SkyMaskTaskParams
import okhttp3.Request
import okhttp3.RequestBody
import server.ServerConfig
import rs.lib.task2.ThreadTask

class DisposeObroRioResultsTask(private val taskParams: SkyMaskTaskParams) : ThreadTask() {

    override fun doRun() {
        Log2.info("DisposeObroRioInferenceResultsTask", "doRun")
        val url = "${ServerConfig.skyMaskUrl}/${taskParams.sessionId}/${taskParams.taskId}/done"
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(null, ByteArray(0)))
            .build()

        try {
            val client = httpClient()
            client.newCall(request).execute().use { response ->
                Log2.info("DisposeObroRioInferenceResultsTask", "doRun: ok=${response.isSuccessful}")
            }
        } catch (e: Exception) {
            Log2.exception(e)
        }
    }
}
