/*
 * Holds five depth settings for a landscape; each one starts at its companion constant and can be
 * read from JSON.
 */
package yo.lib.mp.gl.landscape.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement

class DepthInfo {
    var nearMeters: Float = NEAR_METERS
        private set
    var farMeters: Float = FAR_METERS
        private set
    var horizonMeters: Float = HORIZON_METERS
        private set
    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set
    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Every call sets all five fields, passing the same companion constant used as the initial
     * value as the fallback.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonUtils.getFloatOr(json, "nearMeters", NEAR_METERS)
        farMeters = JsonUtils.getFloatOr(json, "farMeters", FAR_METERS)
        horizonMeters = JsonUtils.getFloatOr(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonUtils.getFloatOr(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonUtils.getFloatOr(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    companion object {
        /**
         * 3e2f is 300.
         */
        private const val NEAR_METERS = 3e2f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
