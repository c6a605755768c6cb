package data;

/**
 * The aspects a unit system sets, with their setting titles; "pressureLevel" is the pressure
 * reference (sea or location level), not a unit.
 */
public final class UnitAspects {
    public static final String[] ids = {"temperature", "wind_speed", "pressure", "distance", "pressureLevel"};
    public static final String[] labels = {"Temperature", "Wind speed", "Pressure", "Distance", "Pressure level"};

    private UnitAspects() {
    }
}
