/*
 * Stores HUD visibility, location-search keyboard visibility and the landscape organizer's last
 * geo location in the Options JSON. Everything sits under the "ui/hud" object and its two child
 * objects, and every setter creates the path and then invalidates the options.
 */
package app.settings2;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class HudOptions {
	
	/**
	 * Both child getters chain through here with the same create flag, so a write creates "ui/hud"
	 * first.
	 */
	private static JSONObject getHudJson(boolean create) {
		return JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "ui/hud", create);
	}

	private static JSONObject getLandscapeOrganizerJson(boolean create) {
		return JsonUtil.getObjectOrCreate(getHudJson(create), "landscapeOrganizer", create);
	}

	private static JSONObject getLocationSearchJson(boolean create) {
		return JsonUtil.getObjectOrCreate(getHudJson(create), "locationSearchController", create);
	}

	public static boolean isUiPanelVisible(String name) {
		// Builds the key "ui/" + name and reads it through Options.getRead() instead of geti. A
		// name of "hud" therefore reaches the same object as isHudVisible. Panels default to
		// visible.
		JSONObject json = JsonUtil.getObjectOrCreate(Options.getRead().getJson(), "ui/" + name, false);
		return  JsonUtil.getBooleanOr(json, "visible", true);
	}


	public static boolean isHudVisible() {
		JSONObject json = getHudJson(false);
		return JsonUtil.getBooleanOr(json, "visible", true);
	}

	public static boolean isKeyboardVisible() {
		JSONObject json = getLocationSearchJson(false);
		return JsonUtil.getBooleanOr(json, "keyboardVisible", true);
	}

	public static void setHudVisible(boolean value) {
		JsonUtil.putBoolean(getHudJson(true), "visible", value);
		Options.getWrite().invalidate();
	}

	public static String getLastGeoLocationId() {
		return JsonUtil.getStringOr(getLandscapeOrganizerJson(false), "lastGeoLocationId", null);
	}

	public static void setLastGeoLocationId(String value) {
		JsonUtil.putString(getLandscapeOrganizerJson(true), "lastGeoLocationId", value);
		Options.getWrite().invalidate();
	}

	public static void setKeyboardVisible(boolean value) {
		JsonUtil.putBoolean(getLocationSearchJson(true), "keyboardVisible", value);
		Options.getWrite().invalidate();
	}
}
