/*
 * Uploads a user weather report, read from SyviDexData worker input, through UgcWebClient. enqueue
 * schedules unique work under a fixed name with REPLACE, so a newer report supersedes a pending
 * one, and cancel removes it. startWork waits for two nested Host load requests and stores the
 * completer. It cancels reports older than keepWeatherMs and otherwise calls send, which turns the
 * input values into strings, adds the server config params and client id, and posts them. The web
 * callback resolves the completer, and a listener on the future cancels the in-flight post if the
 * future is cancelled.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.Host
import com.google.common.util.concurrent.ListenableFuture
import app.config2.DebugFlags
import app.config2.MpRunnable
import app.config2.Log2
import app.location.LocationManager2
import app.state.ToggleState
import provider.SyviDexData
import server.ServerConfig
import time.LongDate
import app.weather2.UgcWebClient
import java.util.concurrent.TimeUnit

@Suppress("SpellCheckingInspection", "JoinDeclarationAndAssignment")
class SyviDexWorker(context: Context, parameters: WorkerParameters) :
    ListenableWorker(context, parameters) {

    /**
     * Kept in a field because send and the web callback run later, outside the getFuture block,
     * and still have to resolve the future.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>
    /**
     * Handle of the in-flight post, kept so the cancellation listener can stop it.
     */
    private var sendTask: UgcWebClient.Cancelable? = null

    override fun startWork(): ListenableFuture<Result> {
        Log2.p(LOG_TAG, "startWork:")
        val result = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.geti().requestLoad(object : MpRunnable {
                override fun run() {
                    this@SyviDexWorker.myCompleter = completer
                    Host.geti().requestLoad(object : MpRunnable {
                        override fun run() {
                            val data = SyviDexData.fromWorkerData(inputData)
                            // For example, a report taken 10 minutes ago with keepWeatherMs of
                            // 300000 has an age of 600000, which exceeds the limit, so the work is
                            // cancelled and nothing is posted.
                            val age = LongDate.createGmt() - data.gmt
                            if (age > data.keepWeatherMs) {
                                Log2.p(LOG_TAG, "skipping work because data is too old - $age ms")
                                completer.setCancelled()
                                return
                            }

                            send(inputData)
                        }
                    })
                }
            })
        }
        // The listener runs on HandlerExecutor, so HandlerExecutor.init must have been called
        // before startWork, or getInstance throws.
        result.addListener(Runnable {
            if (result.isCancelled) {
                sendTask?.let {
                    it.cancel()
                    sendTask = null
                }
            }
            if (result.isDone) {
                Log2.p(LOG_TAG, "done")
            }
        }, HandlerExecutor.getInstance())
        return result
    }

    private fun send(data: Data) {
        Log2.p(LOG_TAG, "send: gmt=${LongDate.formatGmt(SyviDexData.fromWorkerData(data).gmt)}")
        // Nulls, NaN floats and doubles, and the holdFor key are removed before formatting, so
        // none of them reach the request.
        val keyValues = data.getKeyValueMap().filter { (key, value) ->
            val isNaN = when (value) {
                // Manually exclude NaN parameters
                is Float -> value.isNaN()
                is Double -> value.isNaN()
                else -> false
            }

            // Manually exclude "holdFor" parameter
            value != null && !isNaN && key != "holdFor"
        }

        // lat and lon become empty strings when the formatter returns null, and utc_observed gets
        // a trailing Z; other keys are converted by their type, and any type not listed throws
        // IllegalArgumentException.
        val params = keyValues.mapValues { entry ->
            when (entry.key) {
                "lat" -> LocationManager2.formatLatitude(entry.value as Double) ?: ""
                "lon" -> LocationManager2.formatLongitude(entry.value as Double) ?: ""
                "utc_observed" -> LongDate.formatGmt((entry.value as Long)) + "Z"
                else -> when (val value = entry.value) {
                    is Double -> LocationManager2.formatNumber(value) ?: ""
                    is Float -> value.toString()
                    is Int -> value.toString()
                    is String -> value
                    else -> throw IllegalArgumentException("Unexpected parameter ${entry.key}")
                }
            }
        }

        val finalParams = params.toMutableMap()
        // Server config params are written after the report params, so a key present in both takes
        // the server value, and a null value is sent as the string "null".
        ServerConfig.params.keys.forEach {
            val value = ServerConfig.params.get(it)
            finalParams[it] = value ?: "null"
        }

        // cid is always set here and overrides any cid from the input; it is empty when there is
        // no client id.
        finalParams["cid"] = ServerConfig.client.getClientId() ?: ""

        // While ToggleState is enabled, the work ends in failure without posting, and WorkManager
        // does not retry a failure.
        if (ToggleState.isEnabled()) {
            Log2.p(LOG_TAG, "send: InternetAccessLock")
            myCompleter.set(Result.failure())
            return
        }

        val webClient = UgcWebClient()
        webClient.callback = { success: Boolean ->
            if (DebugFlags.isDebug) {
                Toast.makeText(applicationContext, "User weather send success=$success", Toast.LENGTH_LONG).show()
            }
            val result = if (success) Result.success() else Result.retry()
            myCompleter.set(result)
        }

        sendTask = webClient.postWeather(finalParams)
    }

    companion object {
        private const val LOG_TAG = "SyviDexWorker"

        fun enqueue(context: Context, data: SyviDexData) {
            Log2.p(LOG_TAG, "enqueue")
            val isDebug = DebugFlags.isDebug

            with(WorkManager.getInstance(context)) {
                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                val request = OneTimeWorkRequest.Builder(SyviDexWorker::class.java)
                        .setInitialDelay(1, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .setInputData(data.toWorkerData())
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                        .build()

                // With REPLACE, enqueueing while earlier work under this name is pending cancels
                // that work, and its listener then cancels any post it has started.
                enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, request)
            }
        }

        fun cancel(context: Context) {
            Log2.p(LOG_TAG, "cancel")
            with(WorkManager.getInstance(context)) {
                cancelUniqueWork("SendWeatherWorker")
            }
        }
    }
}
