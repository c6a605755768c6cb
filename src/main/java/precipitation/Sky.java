/*
 * Holds the sky part of one weather report as child entities and reads and writes them as one json
 * object with a key per child. parseJson fills the children, then fills gaps: the precipitation
 * chance from the precipitation's probability, the weather type from thunder, precipitation or
 * clouds, and the text from describe(). Cloud names map to a 0..1 cloudiness through cloudinessOf,
 * which coverage, getOvercastLevel and isHidden build on. Several public fields are second names
 * for the same objects, so a change through one shows through the other.
 */
package precipitation;

import java.util.LinkedHashMap;
import java.util.Map;

import app.data2.FloatEntity;
import app.json2.JsonUtils;
import app.precipitation.Precipitation;
import app.precipitation.WeatherText;
import app.precipitation.WeatherType;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * The sky part of the weather: clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy",
 * "overcast"), precipitation, thunderstorm, fog, description text.
 */
public class Sky {
    /**
     * clouds and cover are one Clouds object, as are thunderstorm and thunder, and text and label,
     * so reset, parse and copy reach both names.
     */
    public final Clouds clouds = new Clouds();
    /**
     * The clouds, by the name the weather editor uses.
     */
    public final Clouds cover = clouds;
    /**
     * intensity wraps this same precipitation object, so it reads its current state, also after
     * copyFrom copies into it.
     */
    public final Precipitation precipitation = new Precipitation();
    /**
     * The precipitation, by its intensity.
     */
    public final Intensity intensity = new Intensity(precipitation);
    public final Thunderstorm thunderstorm = new Thunderstorm();
    public final Thunderstorm thunder = thunderstorm;
    public final WeatherText text = new WeatherText();
    /**
     * Display text of a weather chosen by hand; the same entity as text.
     */
    public final WeatherText label = text;
    public final SkyCondition condition = new SkyCondition();
    public final WeatherType weatherType = new WeatherType();
    public final WeatherType fog = new WeatherType();
    public final FloatEntity precipitationChance = new FloatEntity();

    public Sky() {
        reset();
    }

    public void reset() {
        clouds.reset();
        precipitation.reset();
        thunderstorm.reset();
        text.reset();
        condition.reset();
        weatherType.reset();
        fog.reset();
        precipitationChance.reset();
    }

    /**
     * Thunderstorm, condition, weather type, fog and chance alone don't count as a value.
     */
    public boolean hasValue() {
        return clouds.hasValue() || precipitation.hasValue() || text.hasValue();
    }

    /**
     * Cloud cover from 0 (clear) to 1 (overcast); NaN when clouds are unknown.
     */
    public float getCloudiness() {
        return cloudinessOf(clouds.getValue());
    }

    /**
     * Like getCloudiness, but unknown clouds count as clear: NaN becomes 0.
     */
    public float coverage() {
        float c = getCloudiness();
        return Float.isNaN(c) ? 0f : c;
    }

    /**
     * How much of the sky the overcast sheet covers, 0..1: 0 up to partly cloudy, 0.5 when mostly
     * cloudy, 1 when overcast; 0 when clouds are unknown.
     */
    public float getOvercastLevel() {
        float c = getCloudiness();
        if (Float.isNaN(c)) return 0f;
        // Example: mostlyCloudy 0.75 gives (0.75 - 0.5) / 0.5 = 0.5; fair 0.2 gives -0.6, clamped
        // to 0; overcast gives 1.
        return Math.max(0f, Math.min(1f, (c - 0.5f) / 0.5f));
    }

    /**
     * The sky itself can't be seen: fog, or a full overcast.
     */
    public boolean isHidden() {
        // Fog is read from the condition code, not the fog entity; the overcast test holds only
        // for "overcast", the one name mapped to 1.
        return "fog".equals(condition.getValue()) || getOvercastLevel() == 1f;
    }

    public boolean isPrecipitating() {
        return precipitation.isPrecipitating();
    }

    public boolean hasPrecipitation() {
        return precipitation.getHasPrecipitation();
    }

    /**
     * Null and unknown names give NaN, so callers can tell missing from clear; the match is
     * case-sensitive.
     */
    public static float cloudinessOf(String clouds) {
        if (clouds == null) return Float.NaN;
        switch (clouds) {
            case "clear": return 0f;
            case "fair": return 0.2f;
            case "partlyCloudy": return 0.5f;
            case "mostlyCloudy": return 0.75f;
            case "overcast": return 1f;
            default: return Float.NaN;
        }
    }

    public void parseJson(JsonObject json) {
        // A missing object clears every child instead of keeping old values.
        if (json == null) {
            reset();
            return;
        }
        // The children are parsed first because the fallbacks below read their new values.
        clouds.parseJson(JsonUtils.getObject(json, "clouds"));
        precipitation.parseJson(JsonUtils.getObject(json, "precipitation"));
        thunderstorm.parseJson(JsonUtils.getObject(json, "thunderstorm"));
        text.parseJson(JsonUtils.getObject(json, "text"));
        condition.parseJson(JsonUtils.getObject(json, "condition"));
        weatherType.parseJson(JsonUtils.getObject(json, "weatherType"));
        fog.parseJson(JsonUtils.getObject(json, "fog"));
        precipitationChance.parseJson(JsonUtils.getObject(json, "precipitationChance"));
        // The chance falls back to the probability carried by the precipitation.
        if (!precipitationChance.hasValue() && !Float.isNaN(precipitation.getProbability())) {
            // Only a real probability is copied; NaN leaves the chance empty.
            precipitationChance.setValue(precipitation.getProbability());
        }
        if (!weatherType.hasValue()) {
            // The weather type follows the precipitation, or the clouds when nothing falls.
            String type = null;
            // Thunder wins over precipitation, which wins over clouds: thunder with rain gives
            // "thunderstorm", rain alone gives the precipitation's mode.
            if (thunderstorm.getValue()) type = "thunderstorm";
            else if (precipitation.isPrecipitating()) type = precipitation.getMode();
            else if (clouds.getValue() != null) type = clouds.getValue();
            // With no thunder, precipitation or clouds the type stays unset; otherwise the
            // intensity is copied too, even for a cloud type.
            if (type != null) {
                weatherType.setType(type);
                weatherType.setIntensity(precipitation.getIntensity());
                weatherType.setError(null);
            }
        }
        if (!text.hasValue()) {
            // describe() fills the text only when none was sent; a null result leaves it empty.
            String description = describe();
            if (description != null) {
                text.setValue(description);
                text.setRaw(false);
            }
        }
    }

    /**
     * English condition phrase made from clouds, precipitation and thunder, in the words that
     * ConditionFormatter translates; null when nothing is known.
     */
    public String describe() {
        String intensity = precipitation.getIntensity();
        String prefix = "";
        // The prefix reaches hail, snow and rain only; thunder phrases ignore it, and "regular"
        // adds none.
        if ("light".equals(intensity)) prefix = "Light ";
        else if ("heavy".equals(intensity)) prefix = "Heavy ";
        String result = null;
        if (thunderstorm.getValue()) {
            // Snow is tested before rain, so a report flagged both reads "Snow And Thunder".
            if (precipitation.isSnow()) result = "Snow And Thunder";
            else if (precipitation.isRain()) result = "Thunderstorm Rain";
            else result = "Thunderstorm";
        } else if (precipitation.isHail()) {
            result = prefix + "Hail";
        } else if (precipitation.isSnow()) {
            result = prefix + "Snow";
        } else if (precipitation.isRain()) {
            result = prefix + "Rain";
        } else {
            String c = clouds.getValue();
            if (c != null) {
                switch (c) {
                    case "clear": result = "Clear"; break;
                    case "fair": result = "Fair"; break;
                    case "partlyCloudy": result = "Partly Cloudy"; break;
                    case "mostlyCloudy": result = "Mostly Cloudy"; break;
                    case "overcast": result = "Overcast"; break;
                    default: break;
                }
            }
        }
        // Any fog type but "no" adds a part: "mist" gives Mist, others Fog. Example: light rain
        // with mist gives "Light Rain, Mist".
        if (fog.getType() != null && !"no".equals(fog.getType())) {
            String f = "mist".equals(fog.getType()) ? "Mist" : "Fog";
            result = result == null ? f : result + ", " + f;
        }
        return result;
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.putObject(map, "clouds", clouds.toJson());
        JsonUtils.putObject(map, "precipitation", precipitation.toJson());
        JsonUtils.putObject(map, "thunderstorm", thunderstorm.toJson());
        JsonUtils.putObject(map, "text", text.toJson());
        JsonUtils.putObject(map, "condition", condition.toJson());
        JsonUtils.putObject(map, "weatherType", weatherType.toJson());
        JsonUtils.putObject(map, "fog", fog.toJson());
        JsonUtils.putObject(map, "precipitationChance", precipitationChance.toJson());
        // Null instead of an empty object when no child put anything into the map.
        return map.isEmpty() ? null : new JsonObject(map);
    }

    public void copyFrom(Sky s) {
        // Clouds copy their string and error in two calls; the other children use their own copy
        // method.
        clouds.copyStringFrom(s.clouds);
        clouds.setError(s.clouds.getError());
        precipitation.copyFrom(s.precipitation);
        thunderstorm.copyFrom(s.thunderstorm);
        text.copyFrom(s.text);
        condition.copyFrom(s.condition);
        weatherType.copyFrom(s.weatherType);
        fog.copyFrom(s.fog);
        precipitationChance.copyFloatFrom(s.precipitationChance);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Clouds always print, even as null; the other parts print only when present.
        sb.append("clouds  ").append(clouds.getValue()).append("\n");
        if (precipitation.hasValue()) sb.append("precipitation...\n").append(precipitation).append("\n");
        if (thunderstorm.getValue()) sb.append("thunderstorm\n");
        if (text.getValue() != null) sb.append("text  ").append(text.getValue()).append("\n");
        return sb.toString();
    }
}
