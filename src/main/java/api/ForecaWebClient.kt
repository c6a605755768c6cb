/*
 * Wraps the ForecaApi Retrofit service, which uses a lenient JSON converter and the shared HTTP
 * client. When a ForecaSession has been set, authenticate and getCapabilities return its data
 * instead of calling the network; getTile always makes a request. JSON responses are read as UTF-8
 * text, parsed with JsonUtils.parseOrNull and then converted by the model's parseJson, and a null
 * at any step gives null. For tiles, a successful response gives the body bytes, a 400 gives an
 * empty array through handleTileError, and any other failure gives null.
 */
package api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import app.config2.ErrorReporter
import app.json2.JsonUtils
import kotlinx.serialization.json.Json
import app.log.DebugLog
import net.HttpClientProvider
import retrofit2.Response
import retrofit2.Retrofit
import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.MediaType.Companion.toMediaType
import java.io.IOException

class ForecaWebClient(baseUrl: String) {

    /**
     * Stays null until setAuthProvider is called, so the network path is the default.
     */
    private var authProvider: ForecaSession? = null

    private val webService: ForecaApi
    init {
        // Unknown keys and loosely formatted JSON in responses do not fail decoding.
        val json = Json { isLenient = true; ignoreUnknownKeys = true }
        val contentType = "application/json".toMediaType()
        // checkNotNull makes construction throw IllegalStateException when no HTTP client is
        // available.
        webService = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(checkNotNull(HttpClientProvider.getClient()))
            .build().create(ForecaApi::class.java)
    }

    /**
     * Returns null only if decoding throws.
     */
    private fun decodeString(bs: ByteArray): String? {
        var dst: String? = null
        try {
            dst = String(bs, Charsets.UTF_8)
        } catch (e: Exception) {
            // undecodable bytes yield null
        }
        return dst
    }

    @Throws(IOException::class)
    private fun handleTileError(request: Request, response: Response<ResponseBody>): ByteArray {
        // A response with no error body gives an empty array without inspecting the status.
        val errorBody = response.errorBody() ?: return ByteArray(0)
        // Only a 400 whose text contains "Invalid date format" is logged and reported; every path
        // still returns an empty array.
        if(response.code() == 400) {
            // bytes() reads the error body stream to its end.
            val message = decodeString(errorBody.bytes())

            if(message == null || !message.contains("Invalid date format")) return ByteArray(0)
            DebugLog.log("ForecaRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, ${message}")
            ErrorReporter.report(IllegalArgumentException(message))
        }
        return ByteArray(0)
    }

    @Throws(IOException::class)
    fun authenticate(login:String, password:String): AuthenticationData? {
        if (authProvider == null) {
            // execute() blocks the calling thread and throws IOException on network failure.
            val resp = run {
                val result = checkNotNull(webService.authorize(login, password))
                return@run result.execute()
            }
            DebugLog.log("ForecaRetrofitWebClient", "authenticate: resp code=${resp.code()}")
            // Retrofit gives a null body for non-2xx responses, so a failed login returns null
            // here.
            val body = resp.body() ?: return null
            val t = JsonUtils.parseOrNull(String(body.bytes(), charset("utf-8"))) ?: return null
            return AuthenticationData.parseJson(t)
        }
        else {
            // In this branch, login and password are not sent anywhere.
            return authProvider!!.getAuthentication()
        }
    }

    @Throws(IOException::class)
    fun getCapabilities(authHeader: String):CapabilitiesData? {
        if (authProvider != null) return authProvider!!.getCapabilities()
        val call = checkNotNull(webService.getCapabilities(authHeader))
        DebugLog.log("ForecaRetrofitWebClient", "getCapabilities: ${call.request().url}")
        val resp = call.execute()
        DebugLog.log("ForecaRetrofitWebClient", "getCapabilities: resp code=${resp.code()}")
        val body = resp.body() ?: return null
        val t = JsonUtils.parseOrNull(String(body.bytes(), charset("utf-8"))) ?: return null
        return CapabilitiesData.parseJson(t)
    }

    @Throws(IOException::class)
    fun getTile(zoom:Int, x:Int, y:Int, requestTimeString: String, params:Int, authHeaderValue: String):ByteArray? {
        val call =
            checkNotNull(webService.getTileImage(zoom, x, y, requestTimeString, params, authHeaderValue))
        DebugLog.log("YoRadar::ForecaWebClient", "getTile: ${call.request().url}")
        val resp = call.execute()
        DebugLog.log("YoRadar::ForecaWebClient", "getTile: resp code=${resp.code()} for x=$x, y=$y, z=$zoom, id=$params  $requestTimeString")
        val body = resp.body()
        // Both a 2xx status and a present body are needed to return image bytes.
        if(resp.isSuccessful && body != null) {
            return body.bytes()
        }
        if(resp.code() == 400) {
            return handleTileError(call.request(), resp)
        }
        DebugLog.log("YoRadar::ForecaWebClient", "getTile: error=" + (resp.errorBody() ?: ""))
        return null
    }

    /**
     * Passing null sends authenticate and getCapabilities back to the network.
     */
    fun setAuthProvider(authProvider:ForecaSession?) {
        this.authProvider = authProvider
    }
}
