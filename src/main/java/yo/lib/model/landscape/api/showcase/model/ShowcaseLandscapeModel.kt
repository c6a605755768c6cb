/*
 * Describes one showcase landscape parsed from server JSON, with its id, an optional name,
 * version, an optional premium flag, a download count and the ids of its views.
 */
package yo.lib.model.landscape.api.showcase.model

import app.json.JsonConverter
import kotlinx.serialization.json.JsonElement
import app.json2.JsonUtils

class ShowcaseLandscapeModel {
    @JvmField
    var id: Int = 0
    var name: String? = null
    var version: Int = 0
    var isPremium: Boolean? = null
    var downloads: Long = 0
    var views: Array<String> = emptyArray()

    /**
     * Scans views in order and reports true on the first exact match; for example, views [day,
     * night] with viewId night gives true.
     */
    fun hasView(viewId: String): Boolean {
        return views.firstOrNull { it == viewId } != null
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonUtils.getInt(json, "id", 0)
            val name = JsonUtils.getStringOr(json, "name", null)
            val version = JsonUtils.getInt(json, "version", 0)
            // isPremium stays null when the key is absent, which keeps "not stated" apart from
            // false; when the key is present, it is read as a boolean with false as the fallback.
            val isPremium = if (JsonUtils.hasKey(json, "isPremium")) {
                JsonUtils.getBoolean(json, "isPremium", false)
            } else {
                null
            }
            val downloads = JsonUtils.getLong(json, "downloads", 0L)
            val views = mutableListOf<String>().apply {
                // Each element is taken as a JSON primitive and its raw content kept, so the
                // number element 5 becomes the string "5".
                JsonUtils.getArray(json, "views")?.forEach { add(JsonConverter.toPrimitive(it).content) }
            }
            return ShowcaseLandscapeModel().apply {
                this.id = id
                this.name = name
                this.version = version
                this.isPremium = isPremium
                this.downloads = downloads
                this.views = views.toTypedArray()
            }
        }
    }
}
