package dragonBones.objects;

/**
 * A 2D placement as the skeleton data gives it: position, skew of the x and y axes (radians; equal
 * skews are a plain rotation), scale and pivot.
 */
public class TransformData {
    public float x;
    public float y;
    public float skewX;
    public float skewY;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float pivotX;
    public float pivotY;

    public void copyFrom(TransformData other) {
        x = other.x;
        y = other.y;
        skewX = other.skewX;
        skewY = other.skewY;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        pivotX = other.pivotX;
        pivotY = other.pivotY;
    }

    /**
     * Writes the placement between from (at 0) and to (at 1); skews turn the short way round.
     */
    public void interpolate(TransformData from, TransformData to, float progress) {
        x = from.x + (to.x - from.x) * progress;
        y = from.y + (to.y - from.y) * progress;
        skewX = from.skewX + normalizeAngle(to.skewX - from.skewX) * progress;
        skewY = from.skewY + normalizeAngle(to.skewY - from.skewY) * progress;
        scaleX = from.scaleX + (to.scaleX - from.scaleX) * progress;
        scaleY = from.scaleY + (to.scaleY - from.scaleY) * progress;
        pivotX = from.pivotX + (to.pivotX - from.pivotX) * progress;
        pivotY = from.pivotY + (to.pivotY - from.pivotY) * progress;
    }

    /**
     * Writes this placement as a matrix {a, c, tx, b, d, ty} (x' = a*x + c*y + tx,
     * y' = b*x + d*y + ty), positions and pivot multiplied by positionScale; the pivot is moved to
     * the origin first.
     */
    public void toMatrix(float[] m, float positionScale) {
        float a = scaleX * (float) Math.cos(skewY);
        float b = scaleX * (float) Math.sin(skewY);
        float c = -scaleY * (float) Math.sin(skewX);
        float d = scaleY * (float) Math.cos(skewX);
        float px = pivotX * positionScale;
        float py = pivotY * positionScale;
        m[0] = a;
        m[1] = c;
        m[2] = x * positionScale - (a * px + c * py);
        m[3] = b;
        m[4] = d;
        m[5] = y * positionScale - (b * px + d * py);
    }

    /**
     * out = parent * local, matrices as in toMatrix(); out may be either argument.
     */
    public static void multiply(float[] parent, float[] local, float[] out) {
        float a = parent[0] * local[0] + parent[1] * local[3];
        float c = parent[0] * local[1] + parent[1] * local[4];
        float tx = parent[0] * local[2] + parent[1] * local[5] + parent[2];
        float b = parent[3] * local[0] + parent[4] * local[3];
        float d = parent[3] * local[1] + parent[4] * local[4];
        float ty = parent[3] * local[2] + parent[4] * local[5] + parent[5];
        out[0] = a;
        out[1] = c;
        out[2] = tx;
        out[3] = b;
        out[4] = d;
        out[5] = ty;
    }

    /**
     * The angle moved into -PI..PI.
     */
    public static float normalizeAngle(float angle) {
        double a = angle % (2 * Math.PI);
        if (a > Math.PI) a -= 2 * Math.PI;
        if (a < -Math.PI) a += 2 * Math.PI;
        return (float) a;
    }
}
