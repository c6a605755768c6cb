package yo.lib.mp.gl.landscape.model.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The landscape's own items of the surprise menu ("surpriseMenuUi" of the manifest).
 */
class LandscapeSurpriseMenuUi {
    val children: MutableList<LandscapeSurpriseMenuItem> = mutableListOf()

    fun readJson(jsonArray: JsonArray) {
        jsonArray.forEach {
            val item = LandscapeSurpriseMenuItem()
            item.readJson(it as JsonObject)
            children.add(item)
        }
    }
}
