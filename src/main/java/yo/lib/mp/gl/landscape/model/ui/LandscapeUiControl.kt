/*
 * Base for landscape UI controls; readJson fills the required id, and subclasses extend it.
 */
package yo.lib.mp.gl.landscape.model.ui

import kotlinx.serialization.json.JsonObject

import jsonutil.getString

abstract class LandscapeUiControl {
    lateinit var id: String

    open fun readJson(json: JsonObject) {
        id = getString(json, "id") as String
    }
}
