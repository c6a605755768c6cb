/*
 * Sends sky inference errors and total times to Analytics and per-step times to the log, including
 * the processing time the server reports.
 */
package sky.inference

import app.config2.Analytics
import app.config2.Log2
import okhttp3.Response

object SkyInferenceLogger {
    fun logError(cause: String) {
        Analytics.logEvent("server_sky_inference_error", hashMapOf("cause" to cause))
    }

    fun logTime(timeMsec: Long) {
        Analytics.logEvent("server_sky_inference_time", hashMapOf("time_msec" to timeMsec.toString()))
    }

    fun logStep(step: String, timeMsec: Long) {
        Log2.log("server_sky_inference: $step $timeMsec ms")
    }

    fun logProcessingTime(response: Response) {
        // A missing or non-numeric header returns without logging anything.
        val timeMsec = response
            .header("X-Task-Processing-Time")
            ?.toLongOrNull()
            ?: return

        logStep("inference", timeMsec)
    }

}
