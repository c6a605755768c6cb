/*
 * Wraps a Retrofit service for the landscape server, fetching a landscape's info by short id and
 * posting likes or dislikes together with the client id from ServerConfig. The service is built
 * once per client instance. Each public method runs its request synchronously, logs the HTTP code
 * and returns the parsed body only for a successful response. Non-success codes and thrown
 * exceptions all end in null.
 */
package yo.lib.model.landscape.api.common

import app.config2.DebugFlags
import converter.JsonConverterFactory
import http.MediaTypes
import app.json.JsonFactory
import app.log.Log
import app.state.HttpClients
import landscape.url.LandscapeUrls
import retrofit2.Retrofit
import server.ServerConfig
import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo

class LandscapeWebClient {
    /**
     * The JSON settings let the decoder skip keys the model does not declare and coerce unusable
     * input values to property defaults, so extra or odd server fields do not fail parsing.
     */
    private val webService: LandscapeWebService = run {
        val isDebug = DebugFlags.enabled
        val json = JsonFactory.create {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        val mediaType = MediaTypes.parse("application/json")
        val retrofit = Retrofit.Builder()
            .baseUrl(LandscapeUrls.toServerUrl("https://landscape.weatherapp.example/api/"))
            .addConverterFactory(JsonConverterFactory.create(json, mediaType))
            .client(HttpClients.shared())
            .build()
        retrofit.create(LandscapeWebService::class.java)
    }

    fun getInfo(shortId: String): ServerLandscapeInfo? {
        Log.log("LandscapeWebClient", "getInfo: $shortId")
        val call = webService.getInfo(shortId)

        try {
            // execute blocks the calling thread until the response or an error arrives.
            val resp = call.execute()
            Log.logFormat("LandscapeWebClient", "getInfo: resp code=%d", resp.code())
            // A non-2xx code falls through to null, and a successful but empty body also yields
            // null.
            if (resp.isSuccessful) {
                return resp.body()
            }
        } catch (e: SecurityException) {
            Log.logException(e)
        } catch (e: Exception) {
            Log.log("LandscapeWebClient", "getInfo: error $e")
        }

        return null
    }

    fun like(shortId: String): ServerLandscapeInfo? {
        Log.log("LandscapeWebClient", "like: $shortId")
        val clientId = ServerConfig.instance.clientId

        val call = webService.postLike(clientId, shortId)

        try {
            val resp = call.execute()
            Log.logFormat("LandscapeWebClient", "like: resp code=%d", resp.code())
            if (resp.isSuccessful) {
                return resp.body()
            }
        } catch (e: SecurityException) {
            Log.logException(e)
        } catch (e: Exception) {
            Log.log("LandscapeWebClient", "like: error $e")
        }

        return null
    }

    /**
     * Follows the same flow as like and differs only in the endpoint called.
     */
    fun dislike(shortId: String): ServerLandscapeInfo? {
        Log.log("LandscapeWebClient", "dislike: $shortId")
        val clientId = ServerConfig.instance.clientId

        val call = webService.postDislike(clientId, shortId)

        try {
            val resp = call.execute()
            Log.logFormat("LandscapeWebClient", "dislike: resp code=%d", resp.code())
            if (resp.isSuccessful) {
                return resp.body()
            }
        } catch (e: SecurityException) {
            Log.logException(e)
        } catch (e: Exception) {
            Log.log("LandscapeWebClient", "dislike: error $e")
        }

        return null
    }
}
