/*
 * Holds a landscape's description, read from a json object and written back to one. readJson fills
 * the top-level fields, reads the default view from the top level itself and each extra view from
 * the "views" array, and keeps the source json. writeJson starts from that json, so keys not
 * modelled here pass through, then writes the current values over it. The default view heads the
 * views list, and the size, horizon, blur, parallax and depth getters read it. seal() makes the
 * setters and readJson throw, and copy() round-trips through text to give an unsealed, independent
 * manifest.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.json2.JsonUtils;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import yo.lib.mp.gl.landscape.model.ui.LandscapePropertiesUi;
import yo.lib.mp.gl.landscape.model.ui.LandscapeSurpriseMenuUi;

/**
 * The description of a landscape (landscape.ywlj in a landscape file, or the built-in json of a
 * plugin landscape): name, type ("plugin", "picture", "class"), size, horizon, views, water,
 * settings and menu items. Sealed once read; copy() gives an editable one.
 */
public class LandscapeManifest {
    /**
     * Any value other than ORIENTATION_PORTRAIT selects the landscape info in getOrientationInfo
     * and setOrientationInfo.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Pivot and undisclosed size of the picture for one screen orientation.
     */
    public static class OrientationInfo {
        /**
         * undisclosedSize reuses Pivot as a pair, with x holding the json "width" and y the
         * "height".
         */
        public final Pivot pivot = new Pivot();
        public final Pivot undisclosedSize = new Pivot();

        /**
         * When "pivot" or "undisclosedSize" is missing the fields stay at 0, and a missing x, y,
         * width or height inside them reads as 0.
         */
        void readJson(JsonObject json) {
            JsonObject p = JsonUtils.getObject(json, "pivot");
            if (p != null) {
                pivot.x = JsonUtils.getFloatOr(p, "x", 0f);
                pivot.y = JsonUtils.getFloatOr(p, "y", 0f);
            }
            JsonObject u = JsonUtils.getObject(json, "undisclosedSize");
            if (u != null) {
                undisclosedSize.x = JsonUtils.getFloatOr(u, "width", 0f);
                undisclosedSize.y = JsonUtils.getFloatOr(u, "height", 0f);
            }
        }

        /**
         * Always writes both objects, so an info read without them comes back with zeros written
         * out.
         */
        JsonObject toJson() {
            Map<String, JsonElement> p = new LinkedHashMap<>();
            JsonUtils.putFloat(p, "x", pivot.x);
            JsonUtils.putFloat(p, "y", pivot.y);
            Map<String, JsonElement> u = new LinkedHashMap<>();
            JsonUtils.putFloat(u, "width", undisclosedSize.x);
            JsonUtils.putFloat(u, "height", undisclosedSize.y);
            Map<String, JsonElement> map = new LinkedHashMap<>();
            map.put("pivot", new JsonObject(p));
            map.put("undisclosedSize", new JsonObject(u));
            return new JsonObject(map);
        }
    }

    public static class Pivot {
        public float x;
        public float y;
    }

    private String name;
    private String type;
    private String id;
    /**
     * Stays 1 when the json has no "version", the same default readJson uses.
     */
    private int version = 1;
    private String about;
    private JsonObject json;
    /**
     * Created with a null id and never replaced, because readJson refills it in place. So
     * getDefaultView() and the size and horizon getters keep pointing at the same object across
     * re-reads.
     */
    private final LandscapeViewManifest defaultView = new LandscapeViewManifest(null);
    private final List<LandscapeViewManifest> views = new ArrayList<>();
    /**
     * Null when the manifest gives no such object, and getOrientationInfo then returns null.
     */
    private OrientationInfo portraitInfo;
    private OrientationInfo landscapeInfo;
    /**
     * NaN means no pan limit is set, and writeJson then leaves the key out.
     */
    private float yMinPan = Float.NaN;
    private float yMaxPan = Float.NaN;
    private boolean panDownAllowed = true;
    private boolean publishingAllowed = true;
    /**
     * Not part of the json, which is why copy() carries it across by hand.
     */
    private int drawableId;
    private JsonObject water;
    private LandscapePropertiesUi propertiesUi;
    private LandscapeSurpriseMenuUi surpriseMenuUi;
    private boolean sealed;

    /**
     * Puts the default view first, and readJson rebuilds the list the same way, so the default
     * view sits at index 0.
     */
    public LandscapeManifest() {
        views.add(defaultView);
    }

    /**
     * Called by every setter except setDrawableId, and by readJson, so a sealed manifest cannot be
     * re-read either.
     */
    private void checkNotSealed() {
        if (sealed) throw new IllegalStateException("LandscapeManifest is sealed");
    }

    /**
     * Seals the views in the list at this moment; a view added to the list afterwards stays
     * editable.
     */
    public void seal() {
        sealed = true;
        for (LandscapeViewManifest v : views) v.seal();
    }

    public boolean isSealed() {
        return sealed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        checkNotSealed();
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        checkNotSealed();
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getAbout() {
        return about;
    }

    /**
     * The json the manifest was read from; null for a manifest built in code.
     */
    public JsonObject getJson() {
        return json;
    }

    /**
     * All views; the first is the default view (null id).
     */
    public List<LandscapeViewManifest> getViews() {
        return views;
    }

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    /**
     * A null viewId matches the default view. With duplicate ids the first view in list order
     * decides, just as in findView.
     */
    public boolean hasView(String viewId) {
        for (LandscapeViewManifest v : views) {
            if (viewId == null ? v.getId() == null : viewId.equals(v.getId())) return true;
        }
        return false;
    }

    /**
     * Uses the same matching as hasView and returns null when no view has the id.
     */
    public LandscapeViewManifest findView(String viewId) {
        for (LandscapeViewManifest v : views) {
            if (viewId == null ? v.getId() == null : viewId.equals(v.getId())) return v;
        }
        return null;
    }

    /**
     * getOrientationInfo(ORIENTATION_LANDSCAPE) and getOrientationInfo(0) both return
     * landscapeInfo.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientation == ORIENTATION_PORTRAIT ? portraitInfo : landscapeInfo;
    }

    /** Sets the pivot and undisclosed size used for one screen orientation. */
    public void setOrientationInfo(int orientation, OrientationInfo info) {
        checkNotSealed();
        if (orientation == ORIENTATION_PORTRAIT) {
            portraitInfo = info;
        } else {
            landscapeInfo = info;
        }
    }

    /** Forgets the pan limits and the per-orientation pivots, which no longer fit a turned picture. */
    public void resetDisplayModeParams() {
        // Only the manifest-level fields are cleared; the views keep their own sizes and horizons.
        checkNotSealed();
        yMinPan = Float.NaN;
        yMaxPan = Float.NaN;
        portraitInfo = null;
        landscapeInfo = null;
    }

    public float getYMinPan() {
        return yMinPan;
    }

    public float getYMaxPan() {
        return yMaxPan;
    }

    public boolean isPanDownAllowed() {
        return panDownAllowed;
    }

    public void setPanDownAllowed(boolean value) {
        checkNotSealed();
        panDownAllowed = value;
    }

    public boolean isPublishingAllowed() {
        return publishingAllowed;
    }

    public void setPublishingAllowed(boolean value) {
        checkNotSealed();
        publishingAllowed = value;
    }

    public int getDrawableId() {
        return drawableId;
    }

    /**
     * Has no seal check, and the value never goes into the json text.
     */
    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    /**
     * The water of the landscape (ocean settings), null when it has none.
     */
    public JsonObject getWater() {
        return water;
    }

    public LandscapePropertiesUi getPropertiesUi() {
        return propertiesUi;
    }

    public LandscapeSurpriseMenuUi getSurpriseMenuUi() {
        return surpriseMenuUi;
    }

    // The default view's values, for callers that read them from the landscape.

    public int getWidth() {
        return defaultView.getWidth();
    }

    public int getHeight() {
        return defaultView.getHeight();
    }

    public int getHorizonLevel() {
        return defaultView.getHorizonLevel();
    }

    public int getRotation() {
        return defaultView.getRotation();
    }

    public boolean getWantSky() {
        return defaultView.getWantSky();
    }

    public boolean getWasSkyAutoMasked() {
        return defaultView.getWasSkyAutoMasked();
    }

    public float getMaskBlurRadius() {
        return defaultView.getMaskBlurRadius();
    }

    public float getMaskBlurScale() {
        return defaultView.getMaskBlurScale();
    }

    public boolean isOutlineBlurRequired() {
        return defaultView.isOutlineBlurRequired();
    }

    public ParallaxInfo getParallaxInfo() {
        return defaultView.getParallaxInfo();
    }

    public DepthInfo getDepthInfo() {
        return defaultView.getDepthInfo();
    }

    public int getEntranceMode() {
        return defaultView.getEntranceMode();
    }

    /**
     * portraitInfo, landscapeInfo, propertiesUi and surpriseMenuUi are assigned only when their
     * keys exist. Reading into a manifest that was already used therefore keeps the earlier
     * objects wherever the json has none.
     */
    public void readJson(JsonObject json) {
        checkNotSealed();
        this.json = json;
        name = JsonUtils.getString(json, "name");
        type = JsonUtils.getString(json, "type");
        id = JsonUtils.getString(json, "id");
        version = JsonUtils.getInt(json, "version", 1);
        about = JsonUtils.getString(json, "about");
        yMinPan = JsonUtils.getFloatOr(json, "yMinPan", Float.NaN);
        yMaxPan = JsonUtils.getFloatOr(json, "yMaxPan", Float.NaN);
        panDownAllowed = JsonUtils.getBoolean(json, "panDownAllowed", true);
        publishingAllowed = JsonUtils.getBoolean(json, "publishingAllowed", true);
        // The top level carries the default view's values (width, height, horizonLevel, ...).
        defaultView.readJson(json);
        // defaultView.readJson took the landscape's top-level "id". The default view must keep a
        // null id so that hasView(null) and findView(null) find it.
        defaultView.clearId();
        // Rebuilding the list stops re-reads from piling up views, and the default view goes back
        // at index 0.
        views.clear();
        views.add(defaultView);
        JsonArray viewsJson = JsonUtils.getArray(json, "views");
        if (viewsJson != null) {
            for (JsonElement e : viewsJson) {
                LandscapeViewManifest v = new LandscapeViewManifest();
                // Each entry must be a json object; any other kind throws ClassCastException.
                v.readJson((JsonObject) e);
                // Entries without an id are dropped, so no second view can match a null id next to
                // the default view.
                if (v.getId() == null) continue;
                views.add(v);
            }
        }
        JsonObject portrait = JsonUtils.getObject(json, "portrait");
        if (portrait != null) {
            portraitInfo = new OrientationInfo();
            portraitInfo.readJson(portrait);
        }
        JsonObject landscape = JsonUtils.getObject(json, "landscape");
        if (landscape != null) {
            landscapeInfo = new OrientationInfo();
            landscapeInfo.readJson(landscape);
        }
        // Kept as raw json, with no parsing.
        water = JsonUtils.getObject(json, "water");
        JsonArray propertiesJson = JsonUtils.getArray(json, "propertiesUi");
        if (propertiesJson != null) {
            propertiesUi = new LandscapePropertiesUi();
            propertiesUi.readJson(propertiesJson);
        }
        JsonArray surpriseJson = JsonUtils.getArray(json, "surpriseMenuUi");
        if (surpriseJson != null) {
            surpriseMenuUi = new LandscapeSurpriseMenuUi();
            surpriseMenuUi.readJson(surpriseJson);
        }
    }

    /**
     * Writes into the given map, which may already hold entries; pass an empty map for a plain
     * manifest json, as serializeToString does.
     */
    public void writeJson(Map<String, JsonElement> map) {
        if (json != null) {
            // Keys this class does not model are kept as they were read.
            map.putAll(json);
        }
        JsonUtils.putString(map, "name", name);
        JsonUtils.putString(map, "type", type);
        JsonUtils.putString(map, "id", id);
        JsonUtils.putInt(map, "version", version);
        JsonUtils.putBoolean(map, "publishingAllowed", publishingAllowed, true);
        // Removed before the put so that the value from the read json cannot remain when the
        // current value is not written.
        map.remove("panDownAllowed");
        JsonUtils.putBoolean(map, "panDownAllowed", panDownAllowed, true);
        map.remove("yMinPan");
        map.remove("yMaxPan");
        // NaN marks a missing limit, so after resetDisplayModeParams both keys are gone from the
        // output.
        if (!Float.isNaN(yMinPan)) JsonUtils.putFloat(map, "yMinPan", yMinPan);
        if (!Float.isNaN(yMaxPan)) JsonUtils.putFloat(map, "yMaxPan", yMaxPan);
        map.remove("portrait");
        map.remove("landscape");
        // A null info leaves its key out, because the read value was removed just above.
        if (portraitInfo != null) map.put("portrait", portraitInfo.toJson());
        if (landscapeInfo != null) map.put("landscape", landscapeInfo.toJson());
        // The default view's fields go at the top level, which matches how readJson takes them.
        defaultView.writeJson(map);
        // The default view wrote its own null id under "id", so the landscape's id is put back
        // after it.
        map.remove("id");
        JsonUtils.putString(map, "id", id);
        // Only the extra views go into "views"; when the default view is the only one, no array is
        // written.
        if (views.size() > 1) {
            List<JsonElement> list = new ArrayList<>();
            for (LandscapeViewManifest v : views) {
                if (v == defaultView) continue;
                Map<String, JsonElement> m = new LinkedHashMap<>();
                v.writeJson(m);
                list.add(new JsonObject(m));
            }
            map.put("views", new JsonArray(list));
        }
    }

    /**
     * Starts from an empty map, so the text holds the kept source keys plus the current values.
     */
    public String serializeToString() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        writeJson(map);
        return JsonUtils.toJsonString(new JsonObject(map));
    }

    /**
     * Goes through readJson, so it throws on a sealed manifest.
     */
    public void deserialize(String text) {
        readJson(JsonUtils.parseObject(text));
    }

    /**
     * An unsealed copy to edit.
     */
    public LandscapeManifest copy() {
        // The text round trip builds new view objects, so edits to the copy do not reach this
        // manifest, and the copy is never sealed. Afterwards json is set to this manifest's source
        // in place of the re-parsed text, and drawableId is copied because the text lacks it.
        LandscapeManifest r = new LandscapeManifest();
        r.deserialize(serializeToString());
        r.json = json;
        r.drawableId = drawableId;
        return r;
    }

    @Override
    public String toString() {
        return serializeToString();
    }
}
