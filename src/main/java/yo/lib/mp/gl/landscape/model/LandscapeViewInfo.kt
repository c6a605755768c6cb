/*
 * Describes one view of a landscape: an id, optional water settings and a manifest. Content can
 * come from JSON through readJson and writeJson, from another instance through setContent and
 * copy, or from a manifest through setManifest. Content setters and copy assert that they run on
 * the owning thread.
 */
package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.thread.ThreadSealable
import app.math.HexUtil

class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : ThreadSealable() {
    var id: String? = null

    private lateinit var _manifest: LandscapeViewManifest
    val manifest: LandscapeViewManifest
        get() = _manifest
    val hasManifest: Boolean
        get() = this::_manifest.isInitialized

    var water: WaterInfo? = null

    /**
     * The result is bound to the given landscape copy, and its water is copied against the new
     * view.
     */
    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        assertThread()
        val result = LandscapeViewInfo(landscapeInfoCopy)
        result.setContent(this)
        return result
    }

    fun invalidate() {
        landscapeInfo.invalidateAll()
    }

    val isNight: Boolean
        get() = ID_NIGHT == id

    fun readJson(node: JsonObject) {
        id = JsonUtils.getString(node, "id")
        val waterJson = JsonUtils.getObject(node, "water")
        if (waterJson != null) {
            // An existing WaterInfo is reused. A missing "water" key leaves current water
            // unchanged, whereas setContent clears it.
            val water = this.water ?: WaterInfo(this).also { this.water = it }
            water.readJson(waterJson)
        }
    }

    fun setContent(ob: LandscapeViewInfo) {
        assertThread()
        id = ob.id
        val water = ob.water
        if (water != null) {
            if (this.water == null) {
                this.water = water.copy(this)
            } else {
                this.water?.setContent(water)
            }
        } else {
            this.water = null
        }
    }

    fun setManifest(value: LandscapeViewManifest) {
        assertThread()
        assertSeal()
        _manifest = value
        val waterConfig = value.water
        if (waterConfig != null) {
            // The id is taken from the manifest only when the manifest has a water config.
            id = value.id
            val water = this.water ?: WaterInfo(this).also {this.water = it}
            water.setConfig(waterConfig)
        }
    }

    override fun toString(): String {
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        // The manifest must be set first, because reading the lateinit field otherwise throws.
        return JsonUtils.toJsonString(JsonObject(map)) + HexUtil.indent("\nmanifest...\n" + manifest)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
        val water = this.water
        if (water != null) {
            val waterMap = LinkedHashMap<String, JsonElement>()
            water.writeJson(waterMap)
            map["water"] = JsonObject(waterMap)
        }
    }

    companion object {
        /**
         * isNight compares the view id against this value.
         */
        @JvmField
        var ID_NIGHT = "night"
    }
}
