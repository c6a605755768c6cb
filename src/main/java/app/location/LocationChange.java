package app.location;

/**
 * What changed in the location manager, as listeners of its onChange see it.
 */
public class LocationChange {
    /**
     * The home location changed (fixed home, auto location, or the device's place).
     */
    public boolean homeChanged;
    /**
     * Same as homeChanged, for listeners that refresh when the home is updated.
     */
    public boolean isHomeUpdate;
    /**
     * Another location was selected.
     */
    public boolean isLocationSwitch;
    /**
     * The recent locations changed.
     */
    public boolean recentsChanged;
}
