package rs.lib.mp.pixi;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;

/**
 * A node of the display tree: position, scale, rotation and pivot relative to its parent, alpha,
 * visibility, a color transform and an optional clip rectangle. World values (transform, alpha,
 * clip rectangle, visibility) are computed from the parent chain lazily, after invalidation.
 * <p>
 * Transforms are 2x3 affine matrices stored row-major as {a, b, tx, c, d, ty}:
 * x' = a*x + b*y + tx, y' = c*x + d*y + ty.
 * <p>
 * A color transform is 8 floats: multipliers r, g, b, a, then offsets r, g, b, a (0..1).
 */
public class DisplayObject {
    public String name;
    public DisplayObjectContainer parent;
    private Stage stage;
    private final ThreadController creationController = ThreadControllers.getCurrentController();

    private float x = 0f;
    private float y = 0f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation = 0f;
    private float pivotX = 0f;
    private float pivotY = 0f;
    private float alpha = 1f;
    private float pseudoZ = Float.NaN;
    private float distance = Float.NaN;
    private boolean visible = true;
    private boolean interactive = false;
    private boolean renderable = false;
    private boolean disposed = false;
    private boolean hit = false;
    private boolean addingToStage = false;
    private int color = 0xffffff;
    private int colorLight = 0xffffff;

    /**
     * Hit area in local coordinates; when set, hitTest() checks it.
     */
    public Rectangle hitRect;

    /**
     * Optional mask drawn into the stencil before this object.
     */
    public DisplayObject mask;

    /**
     * Free slot for the owner's data.
     */
    public Object data;

    protected float[] colorTransform;
    private float[] compositeColorTransform;
    protected boolean isColorTransformInvalid = true;

    private final float[] localTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    private final float[] worldTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    private float[] customTransform;
    private float worldAlpha = 1f;
    private boolean worldVisible = true;
    private Rectangle clipRect;
    private final Rectangle worldClipRect = new Rectangle();

    protected boolean isWorldTransformInvalid = true;
    protected boolean isWorldAlphaInvalid = true;
    protected boolean isWorldClipRectInvalid = true;
    protected boolean isWorldVisibleInvalid = true;

    /**
     * When true, updateTransform() calls doUpdateTransform() on every frame.
     */
    protected boolean isUpdateEnabled = false;

    private Signal<PixiEvent> onMotion;
    private Signal<Object> onAddedToStage;
    private Signal<Object> onRemovedFromStage;

    public DisplayObject() {
    }

    //---------------------------------------------------------------------------------------------
    // Names and tree
    //---------------------------------------------------------------------------------------------

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    public void setParent(DisplayObjectContainer value) {
        parent = value;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage value) {
        stage = value;
    }

    public Stage getStageRoot() {
        return stage;
    }

    /**
     * Attaches the object to a stage (or detaches with null); doStageAdded/doStageRemoved and the
     * matching signals follow a real change.
     */
    public void setStageRoot(Stage value) {
        if (stage == value) return;
        Stage old = stage;
        if (old != null) {
            // Runs while the stage is still reachable, so listeners added on it can be removed.
            doStageRemoved();
            stage = null;
            if (onRemovedFromStage != null) onRemovedFromStage.dispatch(null);
        }
        stage = value;
        if (value != null) {
            addingToStage = true;
            try {
                doStageAdded();
            } finally {
                addingToStage = false;
            }
            if (onAddedToStage != null) onAddedToStage.dispatch(null);
        }
    }

    /**
     * True while doStageAdded() runs.
     */
    public boolean isAddingToStage() {
        return addingToStage;
    }

    public boolean isOnStage() {
        return stage != null;
    }

    public Stage requestStage() {
        if (stage == null) {
            throw new IllegalStateException("stage is null, name=" + name);
        }
        return stage;
    }

    /**
     * The thread this object runs on: its stage's renderer's (the GL thread) while it is on a
     * stage, else the one it was made on (the main one when that thread has no controller).
     */
    public ThreadController getThreadController() {
        if (stage != null) {
            return stage.getRenderer().getThreadController();
        }
        return creationController != null ? creationController : ThreadControllers.INSTANCE.getMainController();
    }

    /**
     * Called by the container right after this object was added to it.
     */
    public void afterAdded() {
        doAdded();
    }

    /**
     * Called by the container right after this object was removed from it.
     */
    public void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Detaches the object from its parent and releases it; a second call does nothing. It counts as
     * disposed while it leaves the display tree, so stage-removed handlers see the disposal.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
    }

    protected void doDispose() {
    }

    //---------------------------------------------------------------------------------------------
    // Placement
    //---------------------------------------------------------------------------------------------

    public float getX() {
        return x;
    }

    public void setX(float value) {
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        if (scaleX == value) return;
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        if (scaleY == value) return;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    /**
     * The x scale; setScale() sets both axes.
     */
    public float getScale() {
        return getScaleX();
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * Rotation in radians, clockwise on screen (y points down).
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        if (rotation == value) return;
        rotation = value;
        invalidateWorldTransform(false);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        if (pivotX == value) return;
        pivotX = value;
        invalidateWorldTransform(false);
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        if (pivotY == value) return;
        pivotY = value;
        invalidateWorldTransform(false);
    }

    /**
     * Depth hint used for sorting, NaN when not set.
     */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    /**
     * Distance of the object into the scene, NaN when not set; landscapes nest objects by it.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float value) {
        distance = value;
    }

    /**
     * A transform that replaces the one built from x, y, scale, rotation and pivot; call
     * customTransformUpdated() after changing its values.
     */
    public float[] getCustomTransform() {
        return customTransform;
    }

    public void setCustomTransform(float[] value) {
        customTransform = value;
        invalidateWorldTransform(false);
    }

    public void customTransformUpdated() {
        invalidateWorldTransform(false);
    }

    //---------------------------------------------------------------------------------------------
    // Visibility, alpha, interaction
    //---------------------------------------------------------------------------------------------

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return isVisible();
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        invalidateWorldAlpha();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean getInteractive() {
        return isInteractive();
    }

    public void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        doSetInteractive(value);
    }

    protected void doSetInteractive(boolean value) {
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean value) {
        renderable = value;
    }

    /**
     * Whether the pointer is over this object during the current gesture.
     */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean value) {
        hit = value;
    }

    public Signal<PixiEvent> getOnMotion() {
        if (onMotion == null) onMotion = new Signal<>();
        return onMotion;
    }

    public Signal<Object> getOnAddedToStage() {
        if (onAddedToStage == null) onAddedToStage = new Signal<>();
        return onAddedToStage;
    }

    public Signal<Object> getOnRemovedFromStage() {
        if (onRemovedFromStage == null) onRemovedFromStage = new Signal<>();
        return onRemovedFromStage;
    }

    /**
     * Delivers a pointer event to this object: doMotion() first, then the onMotion listeners.
     */
    public void motion(PixiEvent e) {
        if (disposed) return;
        doMotion(e);
        if (onMotion != null) onMotion.dispatch(e);
    }

    protected void doMotion(PixiEvent e) {
    }

    /**
     * A drag started over this object, so a press in progress no longer counts as a tap.
     */
    public void dragged() {
        hit = false;
    }

    /**
     * Whether the pointer dispatcher should hit-test this object at all.
     */
    public boolean wantHitTest() {
        return hitRect != null;
    }

    /**
     * x and y are in local coordinates.
     */
    public boolean hitTest(float x, float y) {
        Rectangle r = hitRect;
        if (r == null) return false;
        return r.contains(x, y);
    }

    //---------------------------------------------------------------------------------------------
    // Color
    //---------------------------------------------------------------------------------------------

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] value) {
        if (value == null) {
            colorTransform = null;
        } else {
            if (colorTransform == null || colorTransform == value) {
                colorTransform = value.clone();
            } else {
                System.arraycopy(value, 0, colorTransform, 0, 8);
            }
        }
        invalidateColorTransform();
        applyColorTransform();
    }

    /**
     * Returns this object's own color transform to be edited in place, creating an identity one
     * first; call applyColorTransform() afterwards.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = ColorUtils.identity();
        }
        return colorTransform;
    }

    /**
     * Applies an edited color transform to this object and its subtree.
     */
    public void applyColorTransform() {
        invalidateColorTransform();
        updateColorTransform();
    }

    public void invalidateColorTransform() {
        isColorTransformInvalid = true;
    }

    public void updateColorTransform() {
        float[] parentCt = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentCt == null) {
            setCompositeColorTransform(colorTransform);
        } else if (colorTransform == null) {
            setCompositeColorTransform(parentCt);
        } else {
            float[] out = compositeColorTransform;
            if (out == null || out == parentCt || out == colorTransform) {
                out = ColorUtils.identity();
            }
            ColorUtils.multiply(colorTransform, parentCt, out);
            setCompositeColorTransform(out);
        }
        isColorTransformInvalid = false;
    }

    /**
     * The color transform with the parents' transforms applied, null when none is set.
     */
    public float[] getCompositeColorTransform() {
        if (isColorTransformInvalid) {
            updateColorTransform();
        }
        return compositeColorTransform;
    }

    protected void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public int getColor() {
        return color;
    }

    /**
     * Paints the object in the given 0xRRGGBB color: color multipliers 0, offsets the color, alpha
     * kept.
     */
    public void setColor(int value) {
        color = value;
        float[] ct = requestColorTransform();
        ColorUtils.fillColorTransform(ct, value, ct[3]);
        applyColorTransform();
    }

    public int getColorLight() {
        return colorLight;
    }

    /**
     * Lights the object with the given 0xRRGGBB color: a multiplier that keeps the alpha.
     */
    public void setColorLight(int value) {
        colorLight = value;
        float[] ct = requestColorTransform();
        ColorUtils.setColor(ct, value);
        applyColorTransform();
    }

    //---------------------------------------------------------------------------------------------
    // Clip rect
    //---------------------------------------------------------------------------------------------

    public Rectangle getClipRect() {
        return clipRect;
    }

    /**
     * Clips this object and its subtree to a rectangle in local coordinates; null removes it.
     */
    public void setClipRect(Rectangle value) {
        clipRect = value;
        invalidateWorldClipRect();
    }

    /**
     * The clip rectangle in stage coordinates; an empty rectangle (zero area) means no clipping.
     */
    public Rectangle getWorldClipRect() {
        if (isWorldClipRectInvalid) {
            updateWorldClipRect();
        }
        return worldClipRect;
    }

    private void updateWorldClipRect() {
        isWorldClipRectInvalid = false;
        Rectangle parentRect = parent != null ? parent.getWorldClipRect() : null;
        boolean hasParent = parentRect != null && parentRect.getWidth() * parentRect.getHeight() > 0;
        Rectangle own = clipRect;
        if (own == null) {
            if (hasParent) {
                worldClipRect.copyFrom(parentRect);
            } else {
                worldClipRect.setRect(0f, 0f, 0f, 0f);
            }
            return;
        }
        float[] m = getWorldTransform();
        float l = own.getLeft();
        float t = own.getTop();
        float r = l + own.getWidth();
        float b = t + own.getHeight();
        float[] xs = new float[]{
                m[0] * l + m[1] * t + m[2], m[0] * r + m[1] * t + m[2],
                m[0] * r + m[1] * b + m[2], m[0] * l + m[1] * b + m[2]};
        float[] ys = new float[]{
                m[3] * l + m[4] * t + m[5], m[3] * r + m[4] * t + m[5],
                m[3] * r + m[4] * b + m[5], m[3] * l + m[4] * b + m[5]};
        float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        if (hasParent) {
            minX = Math.max(minX, parentRect.getLeft());
            minY = Math.max(minY, parentRect.getTop());
            maxX = Math.min(maxX, parentRect.getLeft() + parentRect.getWidth());
            maxY = Math.min(maxY, parentRect.getTop() + parentRect.getHeight());
        }
        // An empty intersection still clips everything, so it is kept as a tiny non-empty rect,
        // under a pixel so that its scissor box is empty; zero area would mean no clipping.
        float least = hasParent ? 0.01f : 0f;
        worldClipRect.setRect(minX, minY, Math.max(least, maxX - minX), Math.max(least, maxY - minY));
    }

    //---------------------------------------------------------------------------------------------
    // World values
    //---------------------------------------------------------------------------------------------

    public void invalidateWorldTransform(boolean byParent) {
        isWorldTransformInvalid = true;
        isWorldClipRectInvalid = true;
    }

    public void invalidateWorldAlpha() {
        isWorldAlphaInvalid = true;
    }

    public void invalidateWorldClipRect() {
        isWorldClipRectInvalid = true;
    }

    public void invalidateWorldVisible() {
        isWorldVisibleInvalid = true;
    }

    /**
     * The local transform: translate by -pivot, scale, rotate, then translate by (x, y); or the
     * custom transform when one is set.
     */
    public float[] getLocalTransform() {
        float[] m = localTransform;
        if (customTransform != null) {
            System.arraycopy(customTransform, 0, m, 0, 6);
            return m;
        }
        float cos = 1f;
        float sin = 0f;
        if (rotation != 0f && !Float.isNaN(rotation)) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        m[0] = a;
        m[1] = b;
        m[2] = x - (a * pivotX + b * pivotY);
        m[3] = c;
        m[4] = d;
        m[5] = y - (c * pivotX + d * pivotY);
        return m;
    }

    /**
     * The transform from local to stage coordinates.
     */
    public float[] getWorldTransform() {
        // A stale ancestor makes this one stale too.
        if (isWorldTransformInvalid || (parent != null && parent.isWorldTransformInvalid)) {
            updateWorldTransform();
        }
        return worldTransform;
    }

    protected void updateWorldTransform() {
        float[] l = getLocalTransform();
        float[] w = worldTransform;
        if (parent == null) {
            System.arraycopy(l, 0, w, 0, 6);
        } else {
            float[] p = parent.getWorldTransform();
            w[0] = p[0] * l[0] + p[1] * l[3];
            w[1] = p[0] * l[1] + p[1] * l[4];
            w[2] = p[0] * l[2] + p[1] * l[5] + p[2];
            w[3] = p[3] * l[0] + p[4] * l[3];
            w[4] = p[3] * l[1] + p[4] * l[4];
            w[5] = p[3] * l[2] + p[4] * l[5] + p[5];
        }
        isWorldTransformInvalid = false;
    }

    public float getWorldAlpha() {
        if (isWorldAlphaInvalid) {
            worldAlpha = parent != null ? parent.getWorldAlpha() * alpha : alpha;
            isWorldAlphaInvalid = false;
        }
        return worldAlpha;
    }

    /**
     * Visible and every parent visible.
     */
    public boolean isWorldVisible() {
        if (isWorldVisibleInvalid) {
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            isWorldVisibleInvalid = false;
        }
        return worldVisible;
    }

    /**
     * Called once a frame from the stage before rendering.
     */
    public void updateTransform() {
        if (isUpdateEnabled) {
            doUpdateTransform();
        }
        if (isWorldTransformInvalid) {
            updateWorldTransform();
        }
        if (isColorTransformInvalid) {
            updateColorTransform();
        }
    }

    protected void doUpdateTransform() {
    }

    /**
     * Maps a local point to stage coordinates, written into out.
     */
    public Matrix2 localToGlobal(Matrix2 point, Matrix2 out) {
        float[] m = getWorldTransform();
        float px = point.x;
        float py = point.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    /**
     * Maps a local point to stage coordinates in place.
     */
    public Matrix2 localToGlobal(Matrix2 point) {
        return localToGlobal(point, point);
    }

    /**
     * Maps a stage point to local coordinates, written into out.
     */
    public Matrix2 globalToLocal(Matrix2 point, Matrix2 out) {
        float[] m = getWorldTransform();
        float a = m[0], b = m[1], tx = m[2], c = m[3], d = m[4], ty = m[5];
        float det = a * d - b * c;
        float px = point.x - tx;
        float py = point.y - ty;
        if (det == 0f) {
            out.x = Float.NaN;
            out.y = Float.NaN;
            return out;
        }
        out.x = (d * px - b * py) / det;
        out.y = (a * py - c * px) / det;
        return out;
    }

    public Matrix2 globalToLocal(Matrix2 point) {
        return globalToLocal(point, point);
    }

    /**
     * Maps a local rectangle to stage coordinates: the box around its four mapped corners, written
     * into out (which may be rect itself).
     */
    public Rectangle rectLocalToGlobal(Rectangle rect, Rectangle out) {
        return mapRect(rect, out, true);
    }

    /**
     * Maps a stage rectangle to local coordinates: the box around its four mapped corners, written
     * into out (which may be rect itself).
     */
    public Rectangle rectGlobalToLocal(Rectangle rect, Rectangle out) {
        return mapRect(rect, out, false);
    }

    private Rectangle mapRect(Rectangle rect, Rectangle out, boolean toGlobal) {
        float[] xs = {rect.getLeft(), rect.getLeft() + rect.getWidth()};
        float[] ys = {rect.getTop(), rect.getTop() + rect.getHeight()};
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Matrix2 p = new Matrix2();
        for (float x : xs) {
            for (float y : ys) {
                p.x = x;
                p.y = y;
                if (toGlobal) localToGlobal(p, p); else globalToLocal(p, p);
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
        }
        out.setRect(minX, minY, maxX - minX, maxY - minY);
        return out;
    }

    /**
     * A local length in stage units (the world scale along x).
     */
    public float distanceLocalToGlobal(float distance) {
        float[] m = getWorldTransform();
        return (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]) * distance;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(name=" + name + ")";
    }
}
