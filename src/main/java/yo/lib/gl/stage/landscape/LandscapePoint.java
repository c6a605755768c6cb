package yo.lib.gl.stage.landscape;

/**
 * A point of the landscape in vector units: x across the screen, y the height (NaN when the point lies
 * on the ground) and z the depth along the ground.
 */
public class LandscapePoint {
    public float x;
    public float y = Float.NaN;
    public float z;

    public LandscapePoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A point on the ground: its height is left undefined (NaN). */
    public static LandscapePoint xz(float x, float z) {
        return new LandscapePoint(x, Float.NaN, z);
    }
}
