package data;

/**
 * The weather variables a unit system gives units for.
 */
public final class WeatherVariableNames {
    public static final String[] ids = UnitAspects.ids;

    private WeatherVariableNames() {
    }
}
