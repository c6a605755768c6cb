package dragonBones;

import dragonBones.objects.BoneData;
import dragonBones.objects.DisplayData;
import dragonBones.objects.TransformData;
import rs.lib.mp.fb.MpFbDisplayObject;
import rs.lib.mp.fb.MpFbDisplayObjectHolder;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;

/**
 * A bone of a built armature. Its placement in the parent bone's space comes from the data, or from
 * the playing animation when that moves it; its world placement runs through every parent up to
 * the armature. It shows one of its pictures (display objects) in the armature's container, placed
 * by the world placement.
 */
public class Bone {
    public final String name;
    final BoneData data;
    final Armature armature;
    Bone parent;

    /**
     * The current placement in the parent's space.
     */
    final TransformData transform = new TransformData();
    final float[] localMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    final float[] globalMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    private final float[] displayMatrix = new float[6];

    private boolean visible = true;

    /**
     * Set by the animation: the picture index (-1 hides the bone), depth offset, visibility and
     * alpha of the current key frame.
     */
    int frameDisplayIndex = 0;
    int frameZOrder = 0;
    boolean frameVisible = true;
    float frameAlpha = 1f;

    private final DisplayObject[] displays;
    private final float[] displayAlphas;
    private int displayIndex = 0;

    Bone(Armature armature, BoneData data) {
        this.armature = armature;
        this.data = data;
        this.name = data.name;
        transform.copyFrom(data.transform);
        displays = new DisplayObject[data.displays.size()];
        displayAlphas = new float[displays.length];
    }

    public Bone getParent() {
        return parent;
    }

    public Armature getArmature() {
        return armature;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Hides or shows the bone's picture whatever the animation says.
     */
    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        updateDisplayVisibility();
    }

    /**
     * The picture the bone shows (built now when it was left for later); when the animation hides
     * the bone, the picture it last showed. Null for a bone without pictures.
     */
    public DisplayObject getDisplay() {
        if (displays.length == 0) return null;
        return requestDisplay(displayIndex);
    }

    /**
     * The node of the current picture's sprite tree node with this name (its own or a descendant's
     * child), not yet built; null when there is none.
     */
    public MpFbDisplayObject getFbChildByName(String childName) {
        DisplayObject display = getDisplay();
        if (display == null || !(display.data instanceof MpFbDisplayObjectHolder)) return null;
        return ((MpFbDisplayObjectHolder) display.data).findDob(childName);
    }

    /**
     * Builds the named child of the current picture's node without its children, keeping its node
     * so that they can be added later, and puts it in the picture in node order.
     */
    public DisplayObject addShallowDob(String childName) {
        DisplayObjectContainer display = (DisplayObjectContainer) getDisplay();
        return requireSpriteTree().addChildWithData(display, childName);
    }

    /**
     * Builds the named child of parent's node (the current picture when parent is null) with its
     * children, and puts it in parent in node order; null when the node has no such child.
     */
    public DisplayObject addDob(DisplayObjectContainer parent, String childName) {
        if (parent == null) parent = (DisplayObjectContainer) getDisplay();
        return requireSpriteTree().addChildByKey(parent, childName);
    }

    /**
     * As addDob(), and lights the new child with color (0xRRGGBB multiplier).
     */
    public DisplayObject addWithLight(DisplayObjectContainer parent, String childName, int color) {
        DisplayObject child = addDob(parent, childName);
        if (child != null) {
            child.setColorLight(color);
        }
        return child;
    }

    private SpriteTree requireSpriteTree() {
        SpriteTree tree = armature.factory.getSpriteTree();
        if (tree == null) {
            throw new IllegalStateException("Bone " + name + ": sprite tree not attached");
        }
        return tree;
    }

    /**
     * Sets the pose the animation gives the bone; the armature places it on its next update.
     */
    public void setPose(TransformData pose, int displayIndex, int zOrder, boolean visible, float alpha) {
        transform.copyFrom(pose);
        frameDisplayIndex = displayIndex;
        frameZOrder = zOrder;
        frameVisible = visible;
        frameAlpha = alpha;
    }

    /**
     * Back to the pose of the data.
     */
    public void resetPose() {
        transform.copyFrom(data.transform);
        frameDisplayIndex = 0;
        frameZOrder = 0;
        frameVisible = true;
        frameAlpha = 1f;
    }

    /**
     * World placement matrix {a, c, tx, b, d, ty} in the armature's space, as of the last update.
     */
    public float[] getGlobalMatrix() {
        return globalMatrix;
    }

    DisplayObject requestDisplay(int index) {
        DisplayObject display = displays[index];
        if (display == null) {
            DisplayData displayData = data.displays.get(index);
            display = armature.factory.buildDisplay(displayData);
            if (display != null) {
                displays[index] = display;
                displayAlphas[index] = display.getAlpha();
            }
        }
        return display;
    }

    /**
     * The picture currently in the armature's container, null when none.
     */
    DisplayObject getShownDisplay() {
        if (displays.length == 0) return null;
        return displays[displayIndex];
    }

    int getZOrder() {
        return data.zOrder + frameZOrder;
    }

    /**
     * Builds every picture now.
     */
    void buildAllDisplays() {
        for (int i = 0; i < displays.length; i++) {
            requestDisplay(i);
        }
    }

    /**
     * Takes the picture the animation asks for; returns true when a different one has to go into
     * the container.
     */
    boolean selectDisplay() {
        if (displays.length == 0) return false;
        int index = frameDisplayIndex;
        // -1 (hidden) keeps the last picture in place, only hidden.
        if (index < 0 || index >= displays.length) return false;
        if (index == displayIndex && displays[index] != null) return false;
        displayIndex = index;
        return true;
    }

    /**
     * World placement = parent's world placement * own placement, positions times the armature
     * scale; then the picture is placed and shown or hidden.
     */
    void update() {
        transform.toMatrix(localMatrix, armature.scale);
        if (parent == null) {
            System.arraycopy(localMatrix, 0, globalMatrix, 0, 6);
        } else {
            TransformData.multiply(parent.globalMatrix, localMatrix, globalMatrix);
        }
        DisplayObject display = getShownDisplay();
        if (display == null) return;
        DisplayData displayData = data.displays.get(displayIndex);
        displayData.transform.toMatrix(displayMatrix, armature.scale);
        TransformData.multiply(globalMatrix, displayMatrix, displayMatrix);
        // The picture's own pivot from the sprite tree is its anchor on the bone.
        float px = display.getPivotX();
        float py = display.getPivotY();
        displayMatrix[2] -= displayMatrix[0] * px + displayMatrix[1] * py;
        displayMatrix[5] -= displayMatrix[3] * px + displayMatrix[4] * py;
        float[] m = display.getCustomTransform();
        if (m == null) {
            m = new float[6];
            System.arraycopy(displayMatrix, 0, m, 0, 6);
            display.setCustomTransform(m);
        } else {
            System.arraycopy(displayMatrix, 0, m, 0, 6);
            display.customTransformUpdated();
        }
        float alpha = displayAlphas[displayIndex] * frameAlpha;
        if (display.getAlpha() != alpha) {
            display.setAlpha(alpha);
        }
        updateDisplayVisibility();
    }

    private void updateDisplayVisibility() {
        DisplayObject display = getShownDisplay();
        if (display == null) return;
        boolean v = visible && frameVisible && frameDisplayIndex >= 0;
        if (display.isVisible() != v) {
            display.setVisible(v);
        }
    }

    void dispose() {
        for (int i = 0; i < displays.length; i++) {
            DisplayObject d = displays[i];
            if (d != null && !d.isDisposed()) {
                if (d.getParent() != null) d.getParent().removeChild(d);
                d.dispose();
            }
            displays[i] = null;
        }
    }
}
