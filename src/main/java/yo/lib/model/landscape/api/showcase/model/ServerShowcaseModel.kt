/*
 * Parses showcase JSON into a version timestamp, a total group count and the list of groups, which
 * groupMap can index by id.
 */
package yo.lib.model.landscape.api.showcase.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.json.JsonElement
import app.json2.JsonUtils

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    var totalGroupCount = 0
    @SerializedName("groups")
    lateinit var groups: List<ServerGroupModel>
    /**
     * Builds a new map on every call; if two groups share an id, only the later one is kept, and
     * calling this before groups is assigned throws because it is lateinit.
     */
    fun groupMap(): MutableMap<Long, ServerGroupModel> {
        return HashMap<Long, ServerGroupModel>().apply {
            groups.forEach { put(it.id, it) }
        }
    }

    companion object {
        fun fromJson(json: JsonElement) = ServerShowcaseModel().apply {
            versionTimestamp = JsonUtils.getString(json, "versionTimestamp")
            totalGroupCount = JsonUtils.getInt(json, "totalGroupCount", 0)
            // groups is always assigned here, as an empty list when the array is absent.
            groups = mutableListOf<ServerGroupModel>().apply {
                JsonUtils.getArray(json, "groups")?.forEach { add(ServerGroupModel.fromJson(it)) }
            }
        }
    }
}
