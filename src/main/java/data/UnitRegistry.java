package data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units of each aspect and their factors from the data's own units (temperature in "c", wind
 * speed in "mps", pressure in "hpa", distance in "m"). Temperature is converted by
 * TemperatureConverter.
 */
public final class UnitRegistry {

    private static final UnitRegistry instance = new UnitRegistry();

    /** Units a user can choose for an aspect, unit id -> factor from the native unit. */
    private final Map<String, Map<String, Object>> choices = new LinkedHashMap<>();

    /** Every known unit id -> factor from the native unit of its aspect. */
    private final Map<String, Double> factors = new LinkedHashMap<>();

    private UnitRegistry() {
        Map<String, Object> temperature = new LinkedHashMap<>();
        temperature.put("c", 1.0);
        temperature.put("f", 1.0);
        choices.put("temperature", temperature);

        Map<String, Object> wind = new LinkedHashMap<>();
        wind.put("mps", 1.0);
        wind.put("kph", 3.6);
        wind.put("mph", 2.2369362921);
        wind.put("knot", 1.9438444924);
        choices.put("wind_speed", wind);

        Map<String, Object> pressure = new LinkedHashMap<>();
        pressure.put("hpa", 1.0);
        pressure.put("mmhg", 0.7500615613);
        pressure.put("inhg", 0.0295299831);
        choices.put("pressure", pressure);

        Map<String, Object> distance = new LinkedHashMap<>();
        distance.put("km", 0.001);
        distance.put("mile", 1.0 / 1609.344);
        choices.put("distance", distance);

        for (Map<String, Object> units : choices.values()) {
            for (Map.Entry<String, Object> e : units.entrySet()) {
                factors.put(e.getKey(), (Double) e.getValue());
            }
        }
        // Smaller units of the distance systems, used for short distances.
        factors.put("m", 1.0);
        factors.put("foot", 1.0 / 0.3048);
    }

    public static UnitRegistry getInstance() {
        return instance;
    }

    /**
     * The units to choose from for the aspect, in display order; empty for an unknown aspect.
     */
    public Map<String, Object> getUnits(String aspect) {
        Map<String, Object> units = choices.get(aspect);
        return units != null ? units : new LinkedHashMap<String, Object>();
    }

    /**
     * Converts a value in the aspect's native unit to the given unit.
     */
    public double convert(String aspect, String unit, double value) {
        if ("temperature".equals(aspect)) {
            return TemperatureConverter.getInstance().convert("c", unit, (float) value);
        }
        Double factor = factors.get(unit);
        if (factor == null) {
            throw new IllegalArgumentException("Unknown unit " + unit + " for " + aspect);
        }
        return value * factor;
    }
}
