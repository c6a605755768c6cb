/*
 * Keeps the temperature of water near the location in one FloatEntity, which value and amount also
 * name, and stores it in json under "temperature".
 */
package precipitation;

import java.util.LinkedHashMap;
import java.util.Map;

import app.data2.FloatEntity;
import app.json2.JsonUtils;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * Water (sea, lake) near the location: its temperature in °C; json {"temperature":{"value":"14"}}.
 * value and amount name the same temperature entity.
 */
public class Water {
    public final FloatEntity temperature = new FloatEntity();
    /**
     * These are aliases, not copies: parse, reset and copyFrom through temperature show through
     * value and amount.
     */
    public final FloatEntity value = temperature;
    public final FloatEntity amount = temperature;

    public Water() {
        reset();
    }

    public void reset() {
        temperature.reset();
    }

    public boolean hasValue() {
        return temperature.hasValue();
    }

    public void parseJson(JsonObject json) {
        temperature.parseJson(JsonUtils.getObject(json, "temperature"));
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.putObject(map, "temperature", temperature.toJson());
        // Null instead of an empty object when the temperature put nothing into the map.
        return map.isEmpty() ? null : new JsonObject(map);
    }

    public void copyFrom(Water w) {
        temperature.copyFloatFrom(w.temperature);
    }

    @Override
    public String toString() {
        return "temperature=" + temperature;
    }
}
