/*
 * Exchanges an OAuth authorization code for a token at Google's OAuth2 token endpoint. The
 * constructor builds one Retrofit TokenService. requestToken posts a form-encoded body through
 * that service synchronously and returns the parsed TokenResponse, or null on an HTTP error
 * status.
 */
package net.brimeza

import app.json.JsonFactory
import app.state.StateConverters
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import app.config2.Log2
import java.net.URLEncoder
import retrofit2.Retrofit
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleWebClient() {

    private val webService: TokenService

    init {
        // Lenient parsing with unknown keys ignored lets the token JSON carry fields that
        // TokenResponse does not declare.
        val json =
                JsonFactory.create {
                    isLenient = true
                    ignoreUnknownKeys = true
                }

        val contentType = "application/json".toMediaType()
        // Retrofit asks converter factories in the order they were added, so StateConverters is
        // tried before the scalars and JSON converters.
        val builder = Retrofit.Builder()
            .addConverterFactory(StateConverters.create())
            .baseUrl("https://oauth2.googleapis.com/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))

        webService = builder.build().create(TokenService::class.java)
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        // Each value is URL-encoded as UTF-8 so that an & or = inside the code or secret cannot
        // split the form fields.
        val urlParameters =
                "code=${URLEncoder.encode(code, "UTF-8")}&" +
                        "client_id=${URLEncoder.encode(clientId, "UTF-8")}" +
                        "&redirect_url=" +
                        "&grant_type=authorization_code&" +
                        "client_secret=${URLEncoder.encode(clientSecret, "UTF-8")}"

        val headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json"
        )
        // execute() blocks the calling thread until the response arrives, and it throws on a
        // network failure rather than returning null.
        val response = webService.fetchToken(headers, urlParameters).execute()
        Log2.log(TAG, "token: reponse code=" + response.code())

        if (!response.isSuccessful) {
            response.errorBody()?.let {
                Log2.log(TAG, "token: error " + it.string())
            }
            return null
        }
        return response.body()
    }

    companion object {
        private const val TAG = "GoogleWebClient"
    }
}
