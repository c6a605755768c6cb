package data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * The unit systems and the current one, and formatting of weather values in its units. Values
 * come in the data's own units ("cwf": Celsius, m/s, hPa, metres).
 */
public final class UnitFormatter {

    /**
     * What display code needs to know of the current units.
     */
    public interface Settings {
        String getPressureReference();

        boolean isUnitSuffixHidden();

        boolean isImperial();

        String unitFor(String aspect);
    }

    /** Fired (on the calling thread) when the current system or its units change. */
    public static final EventDispatcher<Event> onChange = new EventDispatcher<>();
    public static final EventDispatcher<Event> unitSystemChangeEvent = onChange;
    public static final EventDispatcher<Event> systemChangeSignal = onChange;

    private static final Map<String, WeatherVariableSet> systems = new LinkedHashMap<>();
    private static WeatherVariableSet current;

    static {
        add(new WeatherVariableSet("us", "US", "f", "mph", "inhg", "mile", "sea", false));
        add(new WeatherVariableSet("metric", "Metric", "c", "kph", "hpa", "km", "sea", false));
        add(new WeatherVariableSet("uk", "UK", "c", "mph", "hpa", "mile", "sea", false));
        add(new WeatherVariableSet("finland", "Finland", "c", "mps", "hpa", "km", "sea", true));
        add(new WeatherVariableSet("russia", "Russia", "c", "mps", "mmhg", "km", "location", true));
        add(new WeatherVariableSet("custom", "Custom", "c", "kph", "hpa", "km", "sea", false));
        // The units the weather data comes in.
        add(new WeatherVariableSet("cwf", "Data", "c", "mps", "hpa", "m", "location", false));
        current = systems.get(getDefaultId());
    }

    private UnitFormatter() {
    }

    private static void add(WeatherVariableSet set) {
        systems.put(set.getId(), set);
    }

    public static String getDefaultId() {
        return "metric";
    }

    /**
     * Null for an unknown id.
     */
    public static WeatherVariableSet findSystem(String id) {
        return systems.get(id);
    }

    /**
     * Throws IllegalArgumentException for an unknown id.
     */
    public static WeatherVariableSet getUnitSystem(String id) {
        WeatherVariableSet set = systems.get(id);
        if (set == null) throw new IllegalArgumentException("Unknown unit system " + id);
        return set;
    }

    public static WeatherVariableSet getSet(String id) {
        return getUnitSystem(id);
    }

    public static WeatherVariableSet getVariables(String id) {
        return getUnitSystem(id);
    }

    public static WeatherVariableSet getCurrent() {
        return current;
    }

    public static WeatherVariableSet getInstance() {
        return current;
    }

    public static WeatherVariableSet getUnitSystem() {
        return current;
    }

    public static WeatherVariableSet getCurrentUnitSystem() {
        return current;
    }

    public static WeatherVariableSet getUnits() {
        return current;
    }

    public static WeatherVariableSet getCurrentUnits() {
        return current;
    }

    public static WeatherVariableSet getSelectedSystem() {
        return current;
    }

    public static Settings getSettings() {
        return current;
    }

    static void select(WeatherVariableSet set) {
        current = set;
        fireChange();
    }

    static void fireChange() {
        onChange.dispatch(new Event("change"));
    }

    public static void selectSystem(String id) {
        select(getUnitSystem(id));
    }

    public static void setSystem(String id) {
        selectSystem(id);
    }

    public static void setUnitSystem(String id) {
        selectSystem(id);
    }

    /**
     * Makes the system current; the options store writes the selection out from getSelectedSystem.
     */
    public static void save(String id) {
        selectSystem(id);
    }

    public static String format(String aspect, float value, boolean withUnit) {
        return format(aspect, value, withUnit, null);
    }

    /**
     * The value converted from the data's unit into unit (null: the current system's unit of the
     * aspect) and rounded for display; with withUnit the unit label follows after a space. NaN
     * gives "?".
     */
    public static String format(String aspect, float value, boolean withUnit, String unit) {
        if (unit == null) unit = current.getUnit(aspect);
        if (Float.isNaN(value)) return "?";
        double converted = UnitRegistry.getInstance().convert(aspect, unit, value);
        String text;
        if ("temperature".equals(aspect)) {
            long rounded = Math.round(converted);
            text = (rounded > 0 && current.isPlusPrefix() ? "+" : "") + rounded;
        } else if ("inhg".equals(unit) || (("km".equals(unit) || "mile".equals(unit)) && Math.abs(converted) < 10)) {
            text = String.format(Locale.US, "inhg".equals(unit) ? "%.2f" : "%.1f", converted);
        } else {
            text = Long.toString(Math.round(converted));
        }
        if (withUnit) text = text + " " + UnitLabel.labelFor(unit);
        return text;
    }

    public static String formatValue(String aspect, float value, boolean withUnit) {
        return format(aspect, value, withUnit, null);
    }
}
