/*
 * Static float helpers: NaN-aware equality, fixed-digit formatting, fractional part, exclusive
 * range tests with wrap-around, clamped and circular interpolation, angle conversion and rounding.
 */
package app.math;

public final class MathUtils {
    public static final MathUtils INSTANCE = new MathUtils();

    private MathUtils() {
    }

    /**
     * Two NaNs count as equal, unlike with ==, and a NaN never equals a number.
     */
    public static final boolean equalsNaNAware(float value1, float value2) {
        boolean equal = true;
        boolean result;
        if (Float.isNaN(value1) && Float.isNaN(value2)) {
            result = equal;
        } else if (Float.isNaN(value1) != Float.isNaN(value2)) {
            result = false;
        } else if (value1 == value2) {
            result = equal;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * NaN throws IllegalStateException. Otherwise rounds through roundToInt after scaling by
     * 10^fractionDigits, e.g. 3.14159 with 2 digits scales to 314.159, then divides the result by
     * 100.
     */
    public static final String formatFloat(float value, int fractionDigits) {
        if (!(!Float.isNaN(value))) {
            String message = "Check failed.".toString();
            throw new IllegalStateException(message);
        } else {
            return fractionDigits == 0 ? String.valueOf(kotlin.math.MathKt.roundToInt(value)) : String.valueOf(kotlin.math.MathKt.roundToInt(value * (float) Math.pow((double) 10, (double) fractionDigits)) / (float) Math.pow((double) 10, (double) fractionDigits));
        }
    }

    /**
     * Truncates toward zero, so the fraction keeps the sign: 2.75 gives 0.75 and -2.75 gives
     * -0.75.
     */
    public static final float getFraction(float value) {
        return value - (float) ((int) value);
    }

    /**
     * Bounds are exclusive. When min < max the value must lie between them; otherwise the range
     * wraps, e.g. min 350 and max 10 accept 355 and 5. cyclic swaps the bounds first, so 10..350
     * with cyclic true means that same wrap-around range.
     */
    public static final boolean isInRange(float min, float max, float value, boolean cyclic) {
        if (cyclic) {
            float swap = max;
            max = min;
            min = swap;
        }

        boolean result;
        if (min < max) {
            result = value > min && value < max;
        } else {
            result = value > min || value < max;
        }

        return result;
    }

    public static final float interpolate(float value, float inFrom, float inTo, float outFrom, float outTo) {
        // Clamps on both ends for ascending and descending input ranges alike. E.g. inFrom 10,
        // inTo 0 and value 12 return outFrom, because 12 lies beyond inFrom on the side away from
        // inTo.
        if (value < inFrom == inFrom < inTo) {
            return outFrom;
        } else if (value > inTo == inFrom < inTo) {
            return outTo;
        } else {
            // Linear part, e.g. value 5 in 0..10 onto 100..200 gives 100 + 100*5/10 = 150.
            float k = (outTo - outFrom) * (value - inFrom);
            float b = inTo - inFrom;
            return outFrom + k / b;
        }
    }

    public static final float interpolateCircular(float value, float inFrom1, float inTo1, float inFrom2, float inTo2, float outFrom, float outTo) {
        // Below inTo1 the value maps over the first input range from outFrom to outTo. From inTo1
        // on, the second range maps back from outTo to outFrom, giving a rise and fall across one
        // cycle.
        return value < inTo1 ? interpolate(value, inFrom1, inTo1, outFrom, outTo) : interpolate(value, inFrom2, inTo2, outTo, outFrom);
    }

    public final double toRadians(double degrees) {
        return Math.PI * degrees / (double) 180;
    }

    public final double toDegrees(double radians) {
        return (double) 180 * radians / Math.PI;
    }

    public static final boolean isEqual(float value1, float value2) {
        return equalsNaNAware(value1, value2);
    }

    public static final boolean isEqual(int value1, int value2) {
        return value1 == value2;
    }

    /**
     * Nearest whole number, halves up: 2.5 gives 3, -2.5 gives -2.
     */
    public static final int roundToInt(float value) {
        return Math.round(value);
    }

    public static final int round(float value) {
        return Math.round(value);
    }

    /**
     * Linear map of value from inFrom..inTo onto outFrom..outTo, not clamped.
     */
    public static final float map(float value, float inFrom, float inTo, float outFrom, float outTo) {
        // E.g. 15 in 0..10 onto 0..100 gives 150; equal inFrom and inTo divide by zero and yield
        // infinity or NaN.
        return outFrom + (outTo - outFrom) * (value - inFrom) / (inTo - inFrom);
    }
}
