/*
 * Maps the server's landscape json to four fields through kotlinx serialization, encoding with the
 * same settings it decodes with.
 */
package yo.lib.mp.gl.landscape.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the landscape server tells about a landscape: whether it is premium, and its likes and
 * downloads.
 */
@Serializable
class ServerLandscapeInfo {
    @SerialName("premium")
    private var premium: Boolean = false

    @SerialName("likes")
    private var likes: Int = 0

    @SerialName("downloads")
    private var downloads: Int = 0

    @SerialName("liked")
    private var liked: Boolean = false

    fun isPremium(): Boolean = premium

    fun setPremium(value: Boolean) {
        premium = value
    }

    fun getLikesCount(): Int = likes

    fun setLikesCount(value: Int) {
        likes = value
    }

    fun getDownloadsCount(): Int = downloads

    fun setDownloadsCount(value: Int) {
        downloads = value
    }

    fun isLiked(): Boolean = liked

    fun setLiked(value: Boolean) {
        liked = value
    }

    fun toJsonString(): String = format.encodeToString(serializer(), this)

    override fun toString(): String = toJsonString()

    companion object {
        // Unknown keys in the json are skipped instead of failing, and encodeDefaults writes all
        // four fields even when they hold their defaults.
        private val format = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Null for a null, empty or broken json.
         */
        @JvmStatic
        fun fromJsonStringOrNull(json: String?): ServerLandscapeInfo? {
            // Any decoding exception, including one from malformed text, becomes null. Keys
            // missing from valid json take the defaults, so "{}" gives false, 0, 0 and false.
            if (json.isNullOrEmpty()) return null
            return try {
                format.decodeFromString(serializer(), json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
