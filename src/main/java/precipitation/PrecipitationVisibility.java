package precipitation;

import app.data2.FloatEntity;

/**
 * A visibility chosen by hand (debug slider): a range in meters or unlimited. It is used only
 * after apply() and until reset().
 */
public class PrecipitationVisibility {
    public final FloatEntity range = new FloatEntity();
    private boolean unlimited;
    private boolean applied;

    public void setUnlimited(boolean value) {
        unlimited = value;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void apply() {
        applied = true;
    }

    public boolean isApplied() {
        return applied;
    }

    public void reset() {
        range.reset();
        unlimited = false;
        applied = false;
    }
}
