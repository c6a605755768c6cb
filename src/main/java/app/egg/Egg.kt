/*
 * Holds one egg's found state and keeps its EggModel in step. Each Egg inserts itself into the
 * model's list at its index on construction. setFound is the single path that changes the state:
 * loadFrom restores it from JSON, and saveTo writes it back beside the index as "id".
 */
package app.egg

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher

class Egg(private val model: EggModel, private val index: Int) {
    var order: Int = -1
    var progress: Int = 0
    var visible: Boolean = false
    lateinit var packageName: String
    private var found = false
    val foundSignal = EventDispatcher<Any?>()

    val isFound: Boolean
        get() = found

    init {
        // Inserting at index fails unless eggs are built in ascending index order, as EggModel's
        // init does.
        model.eggs.add(index, this)
    }

    fun loadFrom(parent: JsonObject) {
        // A missing "found" key reads as false.
        setFound(JsonUtils.getBoolean(parent, "found", false))
    }

    fun setFound(value: Boolean) {
        if (found == value) return
        found = value
        if (found) {
            model.onEggFound(this)
        }
        // Fires on every real change, including a reset to false, while the model only hears about
        // eggs becoming found.
        foundSignal.dispatch(null)
    }

    fun saveTo(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putInt(parent, "id", index)
        JsonUtils.putBoolean(parent, "found", found, false)
    }
}
