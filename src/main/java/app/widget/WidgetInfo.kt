/*
 * Describes one placed widget, with its id, provider and location plus a per-widget alpha and
 * controls flag, and converts it to and from the JSON entries WidgetConfig stores in its widget
 * array.
 */
package app.widget

import app.location.LocationIds2
import org.json.JSONObject
import rs.lib.json.JsonUtil

class WidgetInfo(@JvmField var widgetId: Int, @JvmField var providerId: Int, @JvmField var locationId: String): Cloneable {
    @JvmField
    var alpha = 0f
    /**
     * Whether the widget shows its controls.
     */
    var showControls = true


    public override fun clone(): Any {
        val info = WidgetInfo(widgetId, providerId, locationId)
        info.alpha = alpha
        info.showControls = showControls
        return info
    }

    fun writeJson(json: JSONObject) {
        // Fails with IllegalArgumentException when requireIdPart returns an empty string for
        // locationId, before any key is written.
        require(LocationIds2.requireIdPart(locationId) != "") { "locationId is an empty string" }
        JsonUtil.putString(json, "id", widgetId.toString() + "")
        JsonUtil.putInt(json, "providerId", providerId)
        JsonUtil.putString(json, "locationId", locationId)
        JsonUtil.putBoolean(json, "showControls", showControls)
    }

    override fun toString(): String {
        return "id=$widgetId, providerId=$providerId, locationId=$locationId"
    }

    companion object WidgetInfoParser {
        fun fromJson(json: JSONObject?): WidgetInfo {

            val id = JsonUtil.getInt(json, "id")
            val providerId = JsonUtil.getInt(json, "providerId")
            val locationId = JsonUtil.getStringOr(json, "locationId", "#home")
            // Controls default to shown except for provider 3: providerId 3 without a showControls
            // key gives false.
            val showControls = JsonUtil.getBooleanOr(json, "showControls", 3 != providerId)
            val info = WidgetInfo(id, providerId, locationId)
            // For a null json the widget keeps its constructor default of true for showControls.
            if (json == null) {
                return info
            }
            info.showControls = showControls
            return info
        }
    }


}
