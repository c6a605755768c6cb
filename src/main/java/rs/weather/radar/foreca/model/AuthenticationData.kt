package rs.weather.radar.foreca.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Token response of the radar server ("authorize/token"): {"access_token", "expires_in" (seconds),
 * "token_type"}. [timestamp] (local receive time, ms) and [authHeaderValue] are set by the client.
 */
@Serializable
class AuthenticationData {
    @JvmField
    @SerialName("access_token")
    var accessToken: String? = null

    @JvmField
    @SerialName("expires_in")
    var expiresIn: Long = 0

    @JvmField
    @SerialName("token_type")
    var tokenType: String? = null

    @JvmField
    @Transient
    var timestamp: Long = 0

    @JvmField
    @Transient
    var authHeaderValue: String? = null

    companion object {
        private val json = Json { isLenient = true; ignoreUnknownKeys = true }

        @JvmStatic
        fun parseJson(element: JsonElement): AuthenticationData? {
            return try {
                json.decodeFromJsonElement(serializer(), element)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
