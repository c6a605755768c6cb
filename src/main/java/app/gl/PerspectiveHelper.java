/*
 * Maps scene values to screen values by depth, using a focal distance, a vanishing distance and an
 * offset. projectForward scales a value by distance over focal distance, and projectReverse undoes
 * that. projectFrom moves a value toward the vanishing distance as depth passes the focal
 * distance, and projectBack inverts it. While the focal distance is NaN, these projections return
 * their input.
 */
package app.gl;

import rs.lib.mp.event.EventDispatcher;

public class PerspectiveHelper {
    public EventDispatcher<Object> changeEvent = new EventDispatcher<>(false);

    public float scale = 1;
    private float focalDistance;
    private float vanishingDistance;
    private boolean enabled = true;
    private float baseValue;
    private float offset;

    private boolean limitsEnabled = true;

    /**
     * Scene pixels per meter of depth; turns a display object's pseudoZ into a distance.
     */
    private float pixelsPerMeter = 1f;

    public float getPixelsPerMeter() {
        return pixelsPerMeter;
    }

    public void setPixelsPerMeter(float value) {
        pixelsPerMeter = value;
    }

    public final float getFocalDistance() {
        return focalDistance;
    }

    public final float getVanishingDistance() {
        return vanishingDistance;
    }

    public final float getOffset() {
        return offset;
    }

    /**
     * The scene x that shows at screen x at depth z: the reverse of the depth scaling.
     */
    public final float unprojectX(float x, float z) {
        // Same as projectForward: focal 100, z 200 and x 10 give 20.
        return projectForward(x, z);
    }

    public void reset() {
    }

    public final float getBaseValue() {
        return baseValue;
    }

    public final float projectForward(float value, float distance) {
        // Only the enabled flag gates this pair; projectFrom and projectBack follow limitsEnabled
        // instead.
        if (!enabled)
            return value;
        if (Float.isNaN(focalDistance))
            return value;
        return value * distance / focalDistance;
    }

    public final float projectReverse(float value, float distance) {
        if (!enabled)
            return value;
        if (Float.isNaN(focalDistance))
            return value;
        // Inverse of projectForward: value 20 at distance 200 with focal 100 gives back 10.
        return value * focalDistance / distance;
    }

    public final float projectBack(float value, float distance) {
        if (!limitsEnabled) return value;
        // inverse of projectFrom()
        if (Float.isNaN(focalDistance))
            return value;
        // With focal 100, vanishing 1000, offset 0 and distance 200, x is 0.5, so 550 maps back to
        // 100, matching projectFrom.
        float x = (distance - focalDistance) / distance;
        return (value - offset - x * vanishingDistance) / (1 - x);
    }

    public float projectFrom(float value, float distance) {
        if (!limitsEnabled) return value;
        // A zero distance returns the value untouched instead of dividing by it below.
        if (0 == distance) {
            return value;
        }
        if (Float.isNaN(focalDistance))
            return value;
        // At the focal distance the result is offset plus value, and farther away it moves toward
        // offset plus vanishing. With focal 100 and vanishing 1000, value 100 at distance 200
        // gives 100 + 900 * 0.5 = 550.
        return offset + value + (vanishingDistance - value)
                * (distance - focalDistance) / distance;
    }

    /**
     * Returns distance where the perspectiveHelper would project a vector by value from the focal
     * point.
     */
    public final float distanceAt(float value) {
        // With offset 0, focal 100 and vanishing 1000, value 500 gives 100 / 0.5 = 200, and
        // projectFrom(0, 200) is 500.
        return focalDistance / (1 - (offset + value) / vanishingDistance);
    }

    public final float inverseScale(float distance) {
        // A zero baseValue falls back to focal over distance, e.g. 100 / 200 = 0.5; otherwise the
        // result is baseValue over distance, and distance 0 gives 1.
        if (0 == baseValue) {
            return focalDistance / distance;
        }
        return 0 == distance ? 1 : baseValue / distance;
    }

    public final void setFromRatio(int focalRow, int size, float vanishingRatio) {
        // Sets only the focal distance, e.g. row 300, size 600 and ratio 2 give 1; the vanishing
        // distance keeps its value.
        focalDistance = focalRow * vanishingRatio / size;
    }

    public final void calculateFromPoints(float focalRow, float size, float yPoint1, float yPoint2) {
        float focalNumerator = focalRow * size;
        float focal = size * yPoint2 * (yPoint1 - focalRow)
                / (yPoint2 * yPoint1 - focalNumerator);
        // Uses the local focal, not the old field: row 1, size 2 and points 2 and 3 give focal 1.5
        // and vanishing 2 / 0.5 = 4.
        vanishingDistance = focalNumerator / (size - focal);
        focalDistance = focal;
    }

    public final void setVanishingDistance(float vanishingDistance) {
        this.vanishingDistance = vanishingDistance;
    }

    public final void setFocalDistance(float focalDistance) {
        this.focalDistance = focalDistance;
    }

    public final void setBaseValue(float baseValue) {
        this.baseValue = baseValue;
    }

    public final void setOffset(float offset) {
        this.offset = offset;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLimitsEnabled(boolean limitsEnabled) {
        this.limitsEnabled = limitsEnabled;
    }
}
