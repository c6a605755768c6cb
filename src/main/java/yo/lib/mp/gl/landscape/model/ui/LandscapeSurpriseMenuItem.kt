package yo.lib.mp.gl.landscape.model.ui

import kotlinx.serialization.json.JsonObject

import jsonutil.getString

class LandscapeSurpriseMenuItem {
    lateinit var id: String
    lateinit var label: String
    var emoji: String? = null

    fun readJson(json: JsonObject) {
        id = getString(json, "id") as String
        label = getString(json, "label") as String
        // The cast to non-null String fails when "emoji" is missing, even though the field itself
        // is nullable.
        emoji = getString(json, "emoji") as String
    }

}
