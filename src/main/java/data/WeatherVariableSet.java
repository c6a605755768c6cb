package data;

import java.util.LinkedHashMap;
import java.util.Map;

import app.json2.JsonUtils;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * A unit system: the unit of each aspect (temperature, wind_speed, pressure, distance) and the
 * pressure reference ("sea" or "location"). The predefined systems are fixed; "custom" is edited
 * by the user.
 */
public class WeatherVariableSet implements UnitFormatter.Settings {

    private final String id;
    private final String name;
    private final Map<String, String> units = new LinkedHashMap<>();
    private String pressureLevel;
    private final boolean plusPrefix;

    public WeatherVariableSet(String id, String name, String temperature, String windSpeed, String pressure,
                              String distance, String pressureLevel, boolean plusPrefix) {
        this.id = id;
        this.name = name;
        units.put("temperature", temperature);
        units.put("wind_speed", windSpeed);
        units.put("pressure", pressure);
        units.put("distance", distance);
        this.pressureLevel = pressureLevel;
        this.plusPrefix = plusPrefix;
    }

    public String getId() {
        return id;
    }

    public String getSystemId() {
        return id;
    }

    /**
     * The untranslated display name, e.g. "Metric".
     */
    public String getName() {
        return name;
    }

    public String getSystemName() {
        return name;
    }

    /**
     * The unit id of the aspect, null for an unknown aspect.
     */
    public String getUnit(String aspect) {
        return units.get(aspect);
    }

    public String getUnitId(String aspect) {
        return getUnit(aspect);
    }

    public String getAspectUnit(String aspect) {
        return getUnit(aspect);
    }

    public String getVariableType(String aspect) {
        return getUnit(aspect);
    }

    public String getUnitName(String aspect) {
        return getUnit(aspect);
    }

    @Override
    public String unitFor(String aspect) {
        return getUnit(aspect);
    }

    public void setUnit(String aspect, String unit) {
        units.put(aspect, unit);
    }

    public void setAspectUnit(String aspect, String unit) {
        setUnit(aspect, unit);
    }

    public String getPressureLevel() {
        return pressureLevel;
    }

    public void setPressureLevel(String pressureLevel) {
        this.pressureLevel = pressureLevel;
    }

    @Override
    public String getPressureReference() {
        return pressureLevel;
    }

    @Override
    public boolean isImperial() {
        return "f".equals(units.get("temperature"));
    }

    public boolean isMetric() {
        return "c".equals(units.get("temperature"));
    }

    /**
     * Whether temperatures above zero are written with a "+".
     */
    public boolean isPlusPrefix() {
        return plusPrefix;
    }

    /**
     * Formatted values carry no unit suffix of their own; callers add the degree sign.
     */
    @Override
    public boolean isUnitSuffixHidden() {
        return false;
    }

    public boolean hasDegreeSign() {
        return false;
    }

    public boolean includesDegreeSign() {
        return hasDegreeSign();
    }

    /**
     * Puts the set's units in force where it is the current system; unlike UnitFormatter.save it
     * does not select this set.
     */
    public void apply() {
        update();
    }

    /**
     * Hands the set's units to the options store (it writes the selected system, with the units
     * of the custom one, on a change); unlike UnitFormatter.save it does not select this set.
     */
    public void save() {
        update();
    }

    /**
     * Tells listeners that the units changed, when this is the current system.
     */
    public void update() {
        if (UnitFormatter.getCurrent() == this) {
            UnitFormatter.fireChange();
        }
    }

    public void copyFrom(WeatherVariableSet other) {
        units.clear();
        units.putAll(other.units);
        pressureLevel = other.pressureLevel;
    }

    /**
     * Reads the aspect units and "pressureLevel"; keys that are missing keep their value.
     */
    public void readJson(JsonObject json) {
        for (String aspect : units.keySet().toArray(new String[0])) {
            String unit = JsonUtils.getString(json, aspect);
            if (unit != null) units.put(aspect, unit);
        }
        String level = JsonUtils.getString(json, "pressureLevel");
        if (level != null) pressureLevel = level;
    }

    public void writeJson(Map<String, JsonElement> map) {
        for (Map.Entry<String, String> e : units.entrySet()) {
            JsonUtils.putString(map, e.getKey(), e.getValue());
        }
        JsonUtils.putString(map, "pressureLevel", pressureLevel);
    }

    @Override
    public String toString() {
        return id + " " + units + ", pressureLevel=" + pressureLevel;
    }
}
