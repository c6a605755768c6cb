/*
 * Decoded by kotlinx.serialization: SerialName maps the snake_case keys onto these properties,
 * scope keeps its own name, and each property has a default, so an absent key leaves null or zero.
 */
package yo.comments.google.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of the OAuth token endpoint for an authorization code.
 */
@Serializable
class TokenResponse {
    @SerialName("access_token")
    var accessToken: String? = null

    @SerialName("id_token")
    var idToken: String? = null

    @SerialName("refresh_token")
    var refreshToken: String? = null

    @SerialName("expires_in")
    var expiresIn: Long = 0

    @SerialName("token_type")
    var tokenType: String? = null

    var scope: String? = null
}
