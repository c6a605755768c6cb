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
        // The field is nullable, so a missing "emoji" leaves it null.
        emoji = getString(json, "emoji")
    }

}
