/*
 * Static lookup tables keyed by intensity: "light", "regular", "unknown" and "heavy". FACTORS
 * gives alpha and size scales, and SCALES gives a single scale. RAIN_STYLES is the same map object
 * as FACTORS.
 */
package weather;

import java.util.HashMap;

public final class WeatherFactors {

    public static final HashMap<String, Factor> FACTORS = new HashMap<>();
    public static final HashMap<String, Float> SCALES = new HashMap<>();
    /**
     * Rain look by intensity; the same factors as FACTORS.
     */
    public static final HashMap<String, Factor> RAIN_STYLES = FACTORS;

    private WeatherFactors() {}

    public static final class Factor {
        public float alphaScale;
        public float sizeScale;

        public Factor(float alphaScale, float sizeScale) {
            this.alphaScale = alphaScale;
            this.sizeScale = sizeScale;
        }
    }

    static {
        new WeatherFactors();
        FACTORS.put("light", new Factor(0.07f, 0.8f));
        // "regular" and "unknown" share this one instance, so changing its public fields changes
        // both entries.
        Factor regularFactor = new Factor(0.3f, 0.7f);
        FACTORS.put("regular", regularFactor);
        FACTORS.put("unknown", regularFactor);
        FACTORS.put("heavy", new Factor(1.0f, 0.6f));
        SCALES.put("light", 0.1f);
        SCALES.put("regular", 0.5f);
        SCALES.put("unknown", 0.5f);
        SCALES.put("heavy", 1.0f);
    }
}
