package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Capabilities response of the radar server ("api/v1/capabilities"):
 * {"images": [{"id", "code", "title", "extent": {"minZoom", "maxZoom"}, "times": ["2020-01-01T12:00:00Z", ...], "now"}]}.
 * Also read with Gson from the bundled asset, so every field has a default.
 */
@Serializable
class CapabilitiesData {
    var images: List<ImageData> = ArrayList()

    fun getImageData(code: String): ImageData? = images.firstOrNull { it.code == code }

    @Serializable
    class ImageData {
        var id: Int = 0
        var code: String? = null
        var title: String? = null
        var extent: Extent? = null

        /** Frame times, ISO 8601 UTC. */
        var times: List<String> = ArrayList()

        /** The frame that counts as now (ISO 8601 UTC), if the server marks one. */
        var now: String? = null
    }

    @Serializable
    class Extent {
        var minZoom: Int = 0
        var maxZoom: Int = 0
    }

    companion object {
        private val json = Json { isLenient = true; ignoreUnknownKeys = true }

        @JvmStatic
        fun parseJson(element: JsonElement): CapabilitiesData? {
            return try {
                json.decodeFromJsonElement(serializer(), element)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
