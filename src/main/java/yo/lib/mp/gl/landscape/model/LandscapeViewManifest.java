/*
 * Holds one view's settings, read from a json object and written back to one. writeJson leaves out
 * numbers that equal the defaults readJson uses for missing keys, so width 0 or horizonLevel -1
 * survive a round trip without appearing in the json. Setters and readJson throw once seal() has
 * been called, and copy() gives an unsealed view. Width, height and horizon follow the current
 * rotation, which is why rotate() swaps width and height and drops the horizon.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.LinkedHashMap;
import java.util.Map;

import app.json2.JsonUtils;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * One view of a landscape as its manifest describes it ("views" entries of landscape.ywlj): the
 * picture size, horizon, rotation, sky mask state, photo credits, water, depth and parallax.
 * A null id is the default (day) view.
 */
public class LandscapeViewManifest {
    public static final float DEFAULT_MASK_BLUR_RADIUS = 0f;
    public static final float DEFAULT_MASK_BLUR_SCALE = 1f;

    private String id;
    private int width;
    private int height;
    /**
     * -1 means no horizon is set; isHorizonLevelSet, resetHorizonLevel, rotate and writeJson all
     * test for it.
     */
    private int horizonLevel = -1;
    private int rotation;
    private boolean wantSky = true;
    private boolean wasSkyAutoMasked;
    private boolean outlineBlurRequired;
    private float maskBlurRadius = DEFAULT_MASK_BLUR_RADIUS;
    private float maskBlurScale = DEFAULT_MASK_BLUR_SCALE;
    private String photoAuthor;
    private String photoUrl;
    private String photoSource;
    private String description;
    private float hudConflictLevel;
    private int entranceMode;
    private WaterConfig water;
    /**
     * A view built in code starts with a DepthInfo, but readJson replaces it with null when the
     * json has no "depth".
     */
    private DepthInfo depthInfo = new DepthInfo();
    private ParallaxInfo parallaxInfo;
    private boolean sealed;

    public LandscapeViewManifest() {
    }

    public LandscapeViewManifest(String id) {
        this.id = id;
    }

    private void checkNotSealed() {
        if (sealed) throw new IllegalStateException("LandscapeViewManifest is sealed");
    }

    public void seal() {
        sealed = true;
    }

    public boolean isSealed() {
        return sealed;
    }

    public String getId() {
        return id;
    }

    /**
     * The default view has no id; the top level of the manifest it is read from has the
     * landscape's id.
     */
    void clearId() {
        id = null;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        checkNotSealed();
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        checkNotSealed();
        this.height = height;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        checkNotSealed();
        this.horizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        return horizonLevel != -1;
    }

    public void resetHorizonLevel() {
        setHorizonLevel(-1);
    }

    /**
     * Rotation of the photo in degrees, a multiple of 90.
     */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        checkNotSealed();
        // Normalises into 0..359, also for negative input. For example, -90 gives ((-90 % 360) +
        // 360) % 360 = 270, and 450 gives 90.
        this.rotation = ((rotation % 360) + 360) % 360;
    }

    /**
     * Turns the photo by a quarter clockwise; width and height swap.
     */
    public void rotate() {
        checkNotSealed();
        // Expects rotation to be in 0..359 already, as setRotation leaves it. For example, 270
        // becomes 0, and a 4000 x 3000 picture becomes 3000 x 4000.
        rotation = (rotation + 90) % 360;
        int w = width;
        width = height;
        height = w;
        // A horizon level taken in the old orientation does not carry over, so the view reports no
        // horizon until one is set.
        horizonLevel = -1;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public void setWantSky(boolean wantSky) {
        checkNotSealed();
        this.wantSky = wantSky;
    }

    public boolean getWasSkyAutoMasked() {
        return wasSkyAutoMasked;
    }

    public void setWasSkyAutoMasked(boolean value) {
        checkNotSealed();
        this.wasSkyAutoMasked = value;
    }

    /**
     * Returns the same field as isOutlineBlurRequired.
     */
    public boolean getOutlineBlurRequired() {
        return outlineBlurRequired;
    }

    public boolean isOutlineBlurRequired() {
        return outlineBlurRequired;
    }

    public void setOutlineBlurRequired(boolean value) {
        checkNotSealed();
        this.outlineBlurRequired = value;
    }

    public float getMaskBlurRadius() {
        return maskBlurRadius;
    }

    public void setMaskBlurRadius(float value) {
        checkNotSealed();
        this.maskBlurRadius = value;
    }

    public float getMaskBlurScale() {
        return maskBlurScale;
    }

    public void setMaskBlurScale(float value) {
        checkNotSealed();
        this.maskBlurScale = value;
    }

    /**
     * Goes through the setters, so it throws on a sealed view.
     */
    public void resetMaskBlur() {
        setMaskBlurRadius(DEFAULT_MASK_BLUR_RADIUS);
        setMaskBlurScale(DEFAULT_MASK_BLUR_SCALE);
    }

    public String getPhotoAuthor() {
        return photoAuthor;
    }

    public void setPhotoAuthor(String value) {
        checkNotSealed();
        photoAuthor = value;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String value) {
        checkNotSealed();
        photoUrl = value;
    }

    public String getPhotoSource() {
        return photoSource;
    }

    public void setPhotoSource(String value) {
        checkNotSealed();
        photoSource = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        checkNotSealed();
        description = value;
    }

    /**
     * How much the picture's content clashes with the HUD at the top (0 none .. 1 much).
     */
    public float getHudConflictLevel() {
        // Has no setter; only readJson and copy assign it, and the same holds for entranceMode.
        return hudConflictLevel;
    }

    /**
     * 0: the view appears after a delay (night view fading in), 1: at once.
     */
    public int getEntranceMode() {
        return entranceMode;
    }

    public WaterConfig getWater() {
        return water;
    }

    public DepthInfo getDepthInfo() {
        return depthInfo;
    }

    public ParallaxInfo getParallaxInfo() {
        return parallaxInfo;
    }

    public void setParallaxInfo(ParallaxInfo value) {
        checkNotSealed();
        parallaxInfo = value;
    }

    /**
     * Returns this view itself.
     */
    public LandscapeViewManifest getManifest() {
        return this;
    }

    /**
     * Assigns every field, with missing keys taking the defaults that writeJson leaves out, so a
     * re-read replaces the previous state completely.
     */
    public void readJson(JsonObject json) {
        checkNotSealed();
        // For the default view, LandscapeManifest clears this id again after reading.
        id = JsonUtils.getString(json, "id");
        width = JsonUtils.getInt(json, "width", 0);
        height = JsonUtils.getInt(json, "height", 0);
        horizonLevel = JsonUtils.getInt(json, "horizonLevel", -1);
        // Taken as stored, without the normalising that setRotation does.
        rotation = JsonUtils.getInt(json, "rotation", 0);
        wantSky = JsonUtils.getBoolean(json, "wantSky", true);
        wasSkyAutoMasked = JsonUtils.getBoolean(json, "wasSkyAutoMasked", false);
        outlineBlurRequired = JsonUtils.getBoolean(json, "outlineBlurRequired", false);
        maskBlurRadius = JsonUtils.getFloatOr(json, "maskBlurRadius", DEFAULT_MASK_BLUR_RADIUS);
        maskBlurScale = JsonUtils.getFloatOr(json, "maskBlurScale", DEFAULT_MASK_BLUR_SCALE);
        photoAuthor = JsonUtils.getString(json, "photoAuthor");
        photoUrl = JsonUtils.getString(json, "photoUrl");
        photoSource = JsonUtils.getString(json, "photoSource");
        description = JsonUtils.getString(json, "description");
        hudConflictLevel = JsonUtils.getFloatOr(json, "hudConflictLevel", 0f);
        entranceMode = JsonUtils.getInt(json, "entranceMode", 0);
        // water, depth and parallax drop to null when their keys are absent, not keeping earlier
        // objects.
        JsonObject waterJson = JsonUtils.getObject(json, "water");
        if (waterJson != null) {
            water = new WaterConfig();
            water.readJson(waterJson);
        } else {
            water = null;
        }
        JsonObject depthJson = JsonUtils.getObject(json, "depth");
        if (depthJson != null) {
            depthInfo = new DepthInfo();
            depthInfo.readJson(depthJson);
        } else {
            depthInfo = null;
        }
        JsonObject parallaxJson = JsonUtils.getObject(json, "parallax");
        if (parallaxJson != null) {
            parallaxInfo = new ParallaxInfo();
            parallaxInfo.readJson(parallaxJson);
        } else {
            parallaxInfo = null;
        }
    }

    /**
     * Only adds entries and never removes any, because LandscapeManifest calls it on a map that
     * already holds the top-level keys. depthInfo is not written.
     */
    public void writeJson(Map<String, JsonElement> map) {
        // For the default view this id is null, and LandscapeManifest puts the landscape id under
        // this key afterwards.
        JsonUtils.putString(map, "id", id);
        if (width != 0) JsonUtils.putInt(map, "width", width);
        if (height != 0) JsonUtils.putInt(map, "height", height);
        if (horizonLevel != -1) JsonUtils.putInt(map, "horizonLevel", horizonLevel);
        if (rotation != 0) JsonUtils.putInt(map, "rotation", rotation);
        JsonUtils.putBoolean(map, "wantSky", wantSky, true);
        JsonUtils.putBoolean(map, "wasSkyAutoMasked", wasSkyAutoMasked, false);
        JsonUtils.putBoolean(map, "outlineBlurRequired", outlineBlurRequired, false);
        // Compares exactly with the defaults 0 and 1, so any other value is written, however close
        // it is.
        if (maskBlurRadius != DEFAULT_MASK_BLUR_RADIUS) JsonUtils.putFloat(map, "maskBlurRadius", maskBlurRadius);
        if (maskBlurScale != DEFAULT_MASK_BLUR_SCALE) JsonUtils.putFloat(map, "maskBlurScale", maskBlurScale);
        JsonUtils.putString(map, "photoAuthor", photoAuthor);
        JsonUtils.putString(map, "photoUrl", photoUrl);
        JsonUtils.putString(map, "photoSource", photoSource);
        JsonUtils.putString(map, "description", description);
        if (hudConflictLevel != 0f) JsonUtils.putFloat(map, "hudConflictLevel", hudConflictLevel);
        if (entranceMode != 0) JsonUtils.putInt(map, "entranceMode", entranceMode);
        if (water != null) {
            Map<String, JsonElement> w = new LinkedHashMap<>();
            water.writeJson(w);
            map.put("water", new JsonObject(w));
        }
        if (parallaxInfo != null) {
            Map<String, JsonElement> p = new LinkedHashMap<>();
            parallaxInfo.writeJson(p);
            map.put("parallax", new JsonObject(p));
        }
    }

    /**
     * water and depthInfo are shared with this view, so a change to either shows in both, while
     * parallaxInfo gets its own copy. The copy is unsealed, since sealed is not carried across.
     */
    public LandscapeViewManifest copy() {
        LandscapeViewManifest r = new LandscapeViewManifest(id);
        r.width = width;
        r.height = height;
        r.horizonLevel = horizonLevel;
        r.rotation = rotation;
        r.wantSky = wantSky;
        r.wasSkyAutoMasked = wasSkyAutoMasked;
        r.outlineBlurRequired = outlineBlurRequired;
        r.maskBlurRadius = maskBlurRadius;
        r.maskBlurScale = maskBlurScale;
        r.photoAuthor = photoAuthor;
        r.photoUrl = photoUrl;
        r.photoSource = photoSource;
        r.description = description;
        r.hudConflictLevel = hudConflictLevel;
        r.entranceMode = entranceMode;
        r.water = water;
        r.depthInfo = depthInfo;
        r.parallaxInfo = parallaxInfo == null ? null : parallaxInfo.copy();
        return r;
    }

    @Override
    public String toString() {
        // Produces the same json that writeJson gives, as text.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        writeJson(map);
        return JsonUtils.toJsonString(new JsonObject(map));
    }
}
