/*
 * Parses one showcase group from server JSON into its id, premium flag, name and list of
 * landscapes.
 */
package yo.lib.model.landscape.api.showcase.model

import kotlinx.serialization.json.JsonElement
import app.json2.JsonUtils

class ServerGroupModel {
    var id: Long = 0
    var isPremium = false
    @JvmField
    var name: String = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList()

    companion object {
        fun fromJson(json: JsonElement) = ServerGroupModel().apply {
            // A missing id becomes -1 rather than the field default 0, while a missing name gives
            // an empty string and a missing landscapes array gives an empty list.
            id = JsonUtils.getLong(json, "id", -1L)
            isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            name = JsonUtils.getStringOr(json, "name", "") ?: ""
            landscapes = JsonUtils.getArray(json, "landscapes")?.map { ShowcaseLandscapeModel.fromJson(it) } ?: ArrayList()
        }
    }
}
