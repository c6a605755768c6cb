package precipitation;

import app.precipitation.Precipitation;

/**
 * The kind and strength of what falls from the sky, read from the precipitation.
 */
public class Intensity {
    private final Precipitation precipitation;

    public Intensity(Precipitation precipitation) {
        this.precipitation = precipitation;
    }

    public boolean isHail() {
        return precipitation.isHail();
    }

    public boolean isRain() {
        return precipitation.isRain();
    }

    public boolean isSnow() {
        return precipitation.isSnow();
    }

    /**
     * "light", "regular", "heavy", or null when nothing falls.
     */
    public String getValue() {
        return precipitation.isPrecipitating() ? precipitation.getIntensity() : null;
    }
}
