/*
 * Saves and restores an EggModel's egg states and its welcome flag under the "eggHunt" key of the
 * shared options JSON. Saving builds a kotlinx JSON tree from the eggs, turns it into text and
 * parses that back into an org.json object, which replaces the old node before invalidate is
 * called on Options.write. Loading reads the node as text and parses it back into a kotlinx tree.
 * Each stored egg is then matched to the model by its id, used as a list index, and entries with a
 * missing or out-of-range id are skipped.
 */
package app.settings2

import app.egg.EggModel
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.config2.Log2
import org.json.JSONException
import org.json.JSONObject
import rs.lib.json.JsonUtil
import yo.lib.model.repository.Options

object EggHuntStorage {
    private fun getEggHuntJson(canCreate: Boolean): JSONObject? {
        val options = Options.geti(canCreate)
        return JsonUtil.getObjectOrCreate(options.json, "eggHunt", canCreate)
    }

    @JvmStatic
    fun saveEggHunt(model: EggModel) {
        val eggs = model.eggs
        val options = Options.write
        val eggHuntJson = options.json
        // The old node is removed before the new one is built, so no stale keys survive; if the
        // later put fails, the node stays absent.
        JsonUtil.remove2(eggHuntJson, "eggHunt")
        val json2 = LinkedHashMap<String, JsonElement>()
        val eggsJson = ArrayList<JsonElement>()
        var i = 0
        // Eggs are written in model order. Loading reads an "id" key from each entry, so saveTo
        // must write one.
        while (i < eggs.size) {
            val egg = eggs[i]
            val eggJson = LinkedHashMap<String, JsonElement>()
            egg.saveTo(eggJson)
            eggsJson.add(JsonObject(eggJson))
            i++
        }
        JsonUtils.putArray(json2, "egg", JsonArray(eggsJson))
        JsonUtils.putBoolean(json2, "welcomeSeen", model.notified, false)
        val gson = JsonUtils.toJsonString(JsonObject(json2))
        // The round trip through a string converts the kotlinx tree into the org.json form that
        // the options object holds.
        val json1 = JsonUtil.parseObject(gson)
        try {
            eggHuntJson.put("eggHunt", json1)
        } catch (e: JSONException) {
            Log2.logException(e)
        }
        Options.write.invalidate()
    }

    fun loadEggHunt(model: EggModel) {
        val eggs = model.eggs
        val eggHuntJsonRaw = getEggHuntJson(false)
        val eggHuntJsonString = JsonUtil.toStringOrNull(eggHuntJsonRaw)
        // When nothing is saved, the method returns before touching the model, so welcomeSeen and
        // the eggs keep their current values.
        if (eggHuntJsonRaw == null || eggHuntJsonString == null) return
        val json = JsonUtils.parseObject(eggHuntJsonString)
        model.notified = JsonUtils.getBoolean(json, "welcomeSeen", false)

        val eggsJson = JsonUtils.getArray(json, "egg") ?: return
        var index = 0
        while (index < eggsJson.size) {
            val eggJson = eggsJson[index] as JsonObject
            // -1 stands for a missing id, so such an entry is logged and skipped.
            val id = JsonUtils.getInt(eggJson, "id", -1)
            if (id == -1) {
                Log2.logError("id not found for egg, node...\n" + eggJson)
            } else {
                // Ids are checked against the model's egg count, so an id of 3 needs at least 4
                // eggs in the model.
                if (id > eggs.size - 1) {
                    Log2.logError("unexpected egg id")
                } else {
                    val egg = eggs[id]
                    egg.loadFrom(eggJson)
                    // After loadFrom, the "found" flag is read separately and applied through
                    // setFound, with false when the key is absent.
                    val found = JsonUtils.getBoolean(eggJson, "found", false)
                    egg.setFound(found)
                }
            }
            index++
        }
    }
}
