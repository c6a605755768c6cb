/*
 * Looks up drawables through AppCompatResources, keeps the ids of the marker and list icons, and
 * converts RsError to and from JSON fields. Each icon id is found by name with ResourceNames.id
 * under the "drawable" type, and lazy runs that lookup once, on the first read, then reuses the
 * value. read and write use the same three keys: id, message and details.
 */
package app.config2

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import app.res.ResourceNames
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.RsError

/**
 * Drawables by resource id, the ids of the map and station icons, and the JSON form of errors
 * stored with weather records.
 */
object Drawables {
    @JvmStatic
    fun get(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)

    // Icons of the stations map and the weather lists.
    @JvmStatic
    val locationMarker: Int by lazy { ResourceNames.id("drawable", "location_marker") }

    @JvmStatic
    val stationMarker: Int by lazy { ResourceNames.id("drawable", "station_marker") }

    @JvmStatic
    val stationMarkerSelected: Int by lazy { ResourceNames.id("drawable", "station_marker_selected") }

    @JvmStatic
    val stationMarkerAeris: Int by lazy { ResourceNames.id("drawable", "station_marker_aeris") }

    @JvmStatic
    val stationIcon: Int by lazy { ResourceNames.id("drawable", "station_icon") }

    @JvmStatic
    val selectedIcon: Int by lazy { ResourceNames.id("drawable", "selected_icon") }

    @JvmStatic
    val unselectedIcon: Int by lazy { ResourceNames.id("drawable", "unselected_icon") }

    /** Errors as JSON: {"id": ..., "message": ..., "details": ...}. */
    object errors {
        @JvmStatic
        fun read(json: JsonObject): RsError {
            // A missing key or a JSON null gives the fallback id "error"; a value that is an
            // object or an array makes jsonPrimitive throw.
            val id = json["id"]?.jsonPrimitive?.contentOrNull ?: "error"
            val message = json["message"]?.jsonPrimitive?.contentOrNull
            val details = json["details"]?.jsonPrimitive?.contentOrNull
            return RsError(id, message, details)
        }

        @JvmStatic
        fun write(error: RsError, json: MutableMap<String, JsonElement>) {
            // Fills the given map in place. message and details are put only when non-null, so a
            // key already in the map for a null field is left untouched.
            json["id"] = JsonPrimitive(error.id)
            error.message?.let { json["message"] = JsonPrimitive(it) }
            error.details?.let { json["details"] = JsonPrimitive(it) }
        }
    }
}
