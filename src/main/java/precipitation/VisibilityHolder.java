package precipitation;

/**
 * Visibility of the weather: visibility is what the provider sent, value is what is shown:
 * the hand-chosen visibility once applied, otherwise the provider's value, otherwise an
 * estimate from the sky (fog, precipitation).
 */
public class VisibilityHolder extends PrecipitationVisibility {
    public final Visibility visibility = new Visibility();
    public final Visibility value = new Visibility();
    private Sky sky;
    private boolean ready = false;

    /**
     * True once the shown value has been worked out from the current weather (update() ran after
     * the last reset()).
     */
    public boolean isReady() {
        return ready;
    }

    public void bindSky(Sky sky) {
        this.sky = sky;
    }

    @Override
    public void reset() {
        super.reset();
        value.reset();
        ready = false;
    }

    public void update() {
        ready = true;
        if (isApplied()) {
            if (isUnlimited()) {
                value.setUnlimitedValue();
            } else if (range.hasValue()) {
                value.setDistanceValue(range.getValue());
            } else {
                value.reset();
            }
            return;
        }
        if (visibility.hasValue()) {
            value.copyFrom(visibility);
            return;
        }
        value.reset();
        if (sky == null) return;
        String fog = sky.fog.getType();
        if (fog != null && !"no".equals(fog)) {
            value.setDistanceValue("mist".equals(fog) ? 2000f : 500f);
        } else if (sky.precipitation.isPrecipitating()) {
            String intensity = sky.precipitation.getIntensity();
            float d = "heavy".equals(intensity) ? 1000f : ("light".equals(intensity) ? 8000f : 4000f);
            value.setDistanceValue(d);
        }
    }
}
