/*
 * Holds the shared look settings and the list of placed widgets, reads and writes them as one JSON
 * object, and tells listeners about changes. Widgets are kept both in an ordered list and in a
 * sparse array keyed by widget id, and addWidget and removeWidget update both. Mutations only mark
 * the config dirty; dispatchChanges fires the change signal once and clears the flag, while
 * readJson fires it directly.
 */
package app.widget

import android.util.SparseArray
import rs.lib.mp.event.Signal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rs.lib.json.JsonUtil

class WidgetConfig: Cloneable {
    private var iconSetName: String? = null
    private var wasCreated: Boolean = false
    private var dirty: Boolean = false
    @JvmField
    val changeNotifier = Signal<Any>()
    /**
     * Lookup index over the same WidgetInfo objects as widgets, keyed by widgetId.
     */
    private var widgetsById = SparseArray<WidgetInfo>()
    var widgets = ArrayList<WidgetInfo>()
        private set
    var backgroundAlpha = 0.4f
        set (value) {
            if (field == value) {
                return
            }
            field = value
        }
    /**
     * Show/hide controls button.
     */
    @JvmField
    var showControls: Boolean = true

    /**
     * Font color.
     */
    @JvmField
    var textColor: Int = 0xffffffff.toInt()

    /**
     * Widget background color.
     */
    @JvmField
    var backgroundColor = 0xff02192e.toInt()

    /**
     * Widget theme.
     */
    @JvmField
    var theme = 1

    @JvmField
    var roundedCorners = true

    @JvmField
    var boldFont = false

    /**
     * Temperature text size: 1 fits the font to the widget size, other values keep the layout's size.
     */
    @JvmField
    var textSizeMode = 0

    var iconSet: String?
        get() {
            // When no icon set was chosen the getter answers "shape", so hasIconSet is the way to
            // tell an explicit choice from the fallback.
            return iconSetName ?: "shape"
        }
        set(value) {
            if (iconSetName == value) {
                return
            }
            iconSetName = value
        }

    fun addWidget(info: WidgetInfo) {
        widgets.add(info)
        widgetsById.put(info.widgetId, info)
        // Once set here, wasCreated stays true and is persisted by writeJson.
        wasCreated = true
        markDirty()
    }

    public override fun clone(): Any {
        val result = WidgetConfig()
        // New containers but the same WidgetInfo objects, so editing a widget through the clone
        // edits the original's too; changeNotifier is not copied, so the clone has its own signal
        // without the original's listeners.
        result.widgets = ArrayList(widgets)
        result.widgetsById = widgetsById.clone()
        result.backgroundAlpha = backgroundAlpha
        result.iconSetName = iconSetName
        result.wasCreated = wasCreated
        result.dirty = dirty
        result.showControls = showControls
        result.textColor = textColor
        result.backgroundColor = backgroundColor
        result.theme = theme
        result.roundedCorners = roundedCorners
        result.boldFont = boldFont
        result.textSizeMode = textSizeMode
        return result
    }

    /**
     * Fires an event to notify change listeners about a configuration change
     */
    fun dispatchChanges() {
        if (!dirty) {
            return
        }

        // Cleared before firing, so a listener that calls dispatchChanges again does nothing
        // unless something marks the config dirty meanwhile.
        dirty = false
        changeNotifier.fire()
    }

    fun getWidgetById(widgetId: Int): WidgetInfo? {
        return widgetsById.get(widgetId)
    }

    fun hasIconSet(): Boolean {
        return iconSetName != null
    }

    fun markDirty() {
        dirty = true
    }

    @Throws(JSONException::class)
    fun readJson(json: JSONObject?) {
        if (json == null) {
            return
        }


        // The three color values are read only when "theme" is present; otherwise the current
        // values stay.
        if (json.has("theme")) {
            theme = JsonUtil.getIntOr(json, "theme", 1)
            textColor = JsonUtil.getInt(json, "textColor")
            backgroundColor = JsonUtil.getInt(json, "backgroundColor")
        }
        wasCreated = JsonUtil.getBooleanOr(json, "wasCreated", false)
        // Reset first so a JSON without backgroundAlpha yields 0.4, not a value left from before.
        backgroundAlpha = 0.4f
        if (json.has("backgroundAlpha")) {
            backgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", 0.4f)
        }
        if (json.has("iconSet")) {
            iconSet = JsonUtil.getStringOr(json, "iconSet", "shape")
        }
        if (json.has("showControls")) {
            showControls = JsonUtil.getBooleanOr(json, "showControls", true)
        }
        boldFont = JsonUtil.getBooleanOr(json, "boldFont", false)
        textSizeMode = JsonUtil.getIntOr(json, "textSizeMode", 0)
        val jsonArray = JsonUtil.getArray(json, "widget")
        // Without a "widget" array the method returns here, so roundedCorners is not read and no
        // change is fired.
        if (jsonArray == null) {
            return
        }
        val n = jsonArray.length()
        if (n > 0) {
            // Widgets are appended to those already held; neither container is cleared first.
            for (i in 0..(n - 1)) {
                val jsonObject = jsonArray.getJSONObject(i)
                val q = WidgetInfo.fromJson(jsonObject)
                widgetsById.put(q.widgetId, q)
                widgets.add(q)
            }
        }
        if (json.has("roundedCorners")) {
            roundedCorners = JsonUtil.getBooleanOr(json, "roundedCorners", true)
        }

        changeNotifier.fire()
    }

    fun removeWidget(widgetId: Int) {
        widgetsById.get(widgetId).also {
            widgets.remove(it)
            widgetsById.remove(widgetId)
        }
        // Marked dirty even when no widget had this id; then get returns null and both removals
        // change nothing.
        markDirty()
    }

    @Throws(JSONException::class)
    fun writeJson(parent: JSONObject) {

        JsonUtil.putInt(parent, "theme", theme)
        JsonUtil.putInt(parent, "textColor", textColor)
        JsonUtil.putInt(parent, "backgroundColor", backgroundColor)
        JsonUtil.putBoolean(parent, "wasCreated", wasCreated)
        JsonUtil.putDouble(parent, "backgroundAlpha", backgroundAlpha.toDouble())
        // iconSetName is written, not iconSet, so an unset icon set is stored as null rather than
        // as the fallback.
        JsonUtil.putString(parent, "iconSet", iconSetName)
        JsonUtil.putBoolean(parent, "showControls", showControls)
        JsonUtil.putBoolean(parent, "roundedCorners", roundedCorners)
        JsonUtil.putBoolean(parent, "boldFont", boldFont)
        JsonUtil.putInt(parent, "textSizeMode", textSizeMode)
        // The widget array is written even when empty, and each entry is the object readJson later
        // hands to WidgetInfo.fromJson.
        val jsonArray = JSONArray()
        parent.put("widget", jsonArray)
        val n = widgets.size
        if (n > 0) {
            for (i in 0..(n - 1)) {
                val q = widgets.get(i)
                val jsonObject = JSONObject()
                q.writeJson(jsonObject)
                jsonArray.put(jsonObject)
            }
        }
    }

}
