/*
 * Reads only versionTimestamp from showcase version JSON, so the group data does not have to be
 * parsed to check the version.
 */
package yo.lib.model.landscape.api.showcase.model

import kotlinx.serialization.json.JsonElement
import app.json2.JsonUtils

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement) = ServerShowcaseVersionModel().apply {
            versionTimestamp = JsonUtils.getString(json, "versionTimestamp")
        }
    }
}
