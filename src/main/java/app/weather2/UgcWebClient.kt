/*
 * Posts weather fields to a web service through Retrofit. The service is created once per
 * instance, with a base URL that the system property yo.ugc.url can override. It uses a kotlinx
 * JSON converter that ignores unknown keys, and the OkHttp client from HttpClients. postWeather
 * enqueues the call asynchronously and returns a Cancelable wrapping it. The outcome reaches
 * callback on the main dispatcher: true for a successful HTTP status, false for a failed request.
 * Because callback is read at delivery time, it can be set or replaced after posting.
 */
package app.weather2

import app.config2.Dispatcher
import app.config2.Log2
import app.logging.Logger
import app.math.AppUtil
import app.state.HttpClients
import app.ugc.WebService
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class UgcWebClient {
    /**
     * Receives true for a 2xx response, or false for a non-2xx response or a transport failure; a
     * null callback drops the result.
     */
    var callback: ((Boolean) -> Unit)? = null
    private val webService: WebService

    interface Cancelable {
        fun cancel()
    }

    /**
     * Exposes only cancel so callers cannot otherwise touch the underlying Retrofit call.
     */
    private class CallCanceler(private val apiCall: Call<ResponseBody>) : Cancelable {
        override fun cancel() {
            apiCall.cancel()
        }
    }

    init {
        // A system property, when set, replaces the built-in default base URL.
        val baseUrl = System.getProperty("yo.ugc.url") ?: "https://ugc.weatherapp.example"

        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = true
        }
        val contentType = "application/json".toMediaType()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(
                json.asConverterFactory(
                    contentType
                )
            )
            .client(HttpClients.get())
            .build()
        webService = retrofit.create(
            WebService::class.java
        )
    }

    fun  postWeather(fields: Map<String, String>): Cancelable {
        Logger.logDebug(TAG, "postWeather: fields=${fields.size}")
        AppUtil.flushQueue()
        val call = webService.postWeather(fields)
        val canceler = CallCanceler(call)
        call.enqueue(object : Callback<ResponseBody?> {
            // Transport failures are logged and reported as false on the main thread.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                t.printStackTrace()
                Log2.error(t)
                Dispatcher.main().post {
                    callback?.invoke(false)
                }
            }

            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                Logger.logDebug(TAG, "postWeather: response code=${response.code()}")
                Dispatcher.main().post {
                    // isSuccessful is true for status codes 200 through 299.
                    callback?.invoke(response.isSuccessful)
                }
            }
        })
        return canceler
    }

    companion object {
        private const val TAG = "UgcWebClient"
    }
}
