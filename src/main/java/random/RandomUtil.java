package random;

public final class RandomUtil {

    private RandomUtil() {
    }

    /**
     * In from (inclusive) to to (exclusive).
     */
    public static float range(float from, float to) {
        return from + RandomSource.Default.nextFloat() * (to - from);
    }

    /**
     * One element of the array, each with the same chance.
     */
    public static int pickInt(int[] values) {
        return values[RandomSource.Default.nextInt(values.length)];
    }

    public static Object pick(Object[] values) {
        return values[RandomSource.Default.nextInt(values.length)];
    }
}
