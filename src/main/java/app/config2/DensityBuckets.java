/*
 * Maps six density codes, 0 to 5, to scale factors and exposes the matching bucket names through a
 * singleton.
 */
package app.config2;

public final class DensityBuckets {
    public static final DensityBuckets INSTANCE = new DensityBuckets();

    public static final DensityBuckets instance = INSTANCE;

    private static final float[] scales = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};

    private static final String[] dpiNames = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

    private DensityBuckets() {
    }

    /**
     * Codes outside 0..5 fall back to 1.0, e.g. scaleFor(4) gives 3.0 and scaleFor(9) gives 1.0.
     */
    public final float scaleFor(int code) {
        return code >= 0 && code <= 5 ? scales[code] : 1.0F;
    }

    public final String[] getDpiNames() {
        return dpiNames;
    }

    /** The bucket names, the same array as getDpiNames(). */
    public final String[] getNames() {
        return dpiNames;
    }

    /**
     * Returns the shared array itself, so a caller writing into it changes what scaleFor returns.
     */
    public final float[] getScales() {
        return scales;
    }
}
