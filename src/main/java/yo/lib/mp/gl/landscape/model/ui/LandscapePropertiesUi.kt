/*
 * Builds the list of UI controls from a JSON array, picking each control's class by its "type"
 * string and letting that control read its own fields.
 */
package yo.lib.mp.gl.landscape.model.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import jsonutil.getString

class LandscapePropertiesUi {
    val children: MutableList<LandscapeUiControl> = mutableListOf()

    fun readJson(jsonArray: JsonArray) {
        jsonArray.forEach { it ->
            val json = it as JsonObject
            val type = getString(json, "type")
            // Only "checkBox" is recognised; other types add nothing.
            when (type) {
                "checkBox" -> {
                    val checkBox = LandscapeCheckBox()
                    checkBox.readJson(json)
                    children.add(checkBox)
                }
            }
        }
    }
}
