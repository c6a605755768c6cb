/*
 * Static getters and setters for the daydream settings in the shared options JSON. Most settings
 * sit under a "dream" object, and volume sits in a nested "sound" object. Getters pass false for
 * isCreateMissing and fall back to 0, false and false. Setters pass true and then invalidate the
 * writable options.
 */
package daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class DaydreamOptions {
	private static JSONObject getDreamJson(boolean isCreateMissing) {
		return JsonUtil.getObjectOrCreate(Options.geti(isCreateMissing).getJson(), "dream", isCreateMissing);
	}

	private static JSONObject getSoundJson(boolean isCreateMissing) {
		return JsonUtil.getObjectOrCreate(getDreamJson(isCreateMissing), "sound", isCreateMissing);
	}

	public static float getVolume() {

		return JsonUtil.getFloat(getSoundJson(false), "volume", 0.f);
	}
	
	public static boolean isFullscreen() {
		return JsonUtil.getBooleanOr(getDreamJson(false), "fullscreen", false);
	}

	public static boolean isNightMode() {
		return JsonUtil.getBooleanOr(getDreamJson(false), "nightMode", false);
	}

	public static void setFullscreen(boolean isChecked) {
		JsonUtil.putBoolean(getDreamJson(true), "fullscreen", isChecked);
		Options.getWrite().invalidate();
	}

	public static void setNightMode(boolean value) {
		JsonUtil.putBoolean(getDreamJson(true), "nightMode", value);
		Options.getWrite().invalidate();
	}

	public static void setVolume(float value) {
		// The float volume is stored through putDouble.
		JsonUtil.putDouble(getSoundJson(true), "volume", value);
		Options.getWrite().invalidate();
	}
}
