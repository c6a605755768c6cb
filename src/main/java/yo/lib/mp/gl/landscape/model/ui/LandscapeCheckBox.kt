/*
 * Checkbox control read from JSON: the base class fills the id, then a required label and a
 * default flag that is false when absent.
 */
package yo.lib.mp.gl.landscape.model.ui

import kotlinx.serialization.json.JsonObject

import jsonutil.getBoolean
import jsonutil.getString

class LandscapeCheckBox : LandscapeUiControl() {
    lateinit var label: String
    var default: Boolean = false

    override fun readJson(json: JsonObject) {
        super.readJson(json)
        label = getString(json, "label") as String
        default = getBoolean(json, "default", false)
    }
}
