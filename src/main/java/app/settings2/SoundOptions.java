/*
 * Stores a sound volume under the "sound" object of the Options JSON, and reads an older boolean
 * "enabled" form when no volume has been stored.
 */
package app.settings2;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class SoundOptions {
    public static float defaultVolume = 1/2f;

    private static JSONObject getSoundJson(boolean create) {
        JSONObject soundJson = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "sound", create);
        if (create) Options.getWrite().invalidate();
        return soundJson;
    }

    public static float getVolume() {
        JSONObject json = getSoundJson(false);
        // The older form applies only while "volume" is absent: enabled maps to 0.1 and disabled
        // to 0. The first setVolume adds "volume", and from then on this branch is skipped.
        if (json != null && json.has("enabled") && !json.has("volume")) {
            boolean enabled = JsonUtil.getBooleanOr(json, "enabled", false);
           return enabled ? 1/10f : 0;
        }

        return JsonUtil.getFloat(json, "volume", defaultVolume);
    }

    public static void setVolume(float volume) {
        JSONObject json = getSoundJson(true);
        JsonUtil.putDouble(json, "volume", volume);
        Options.getWrite().invalidate();
    }
}
