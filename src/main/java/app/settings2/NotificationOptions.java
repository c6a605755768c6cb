/*
 * Reads and writes notification settings under the "notification" object of the Options JSON:
 * master and lock-screen switches, forecast, landscape notifications, a system-blocked flag, the
 * theme, and "enabled" flags inside the "rain", "temperature" and "temperature_leap" sub-objects.
 * Each setter first compares against the effective value, default included, and returns without
 * writing when nothing changes. A setter that does write creates the path through
 * getNotificationJson(true), which already invalidates, and then invalidates again.
 */
package app.settings2;

import android.os.Build;

import app.config.AppRegistry;
import app.config.TrialState;
import app.config2.Analytics;
import app.config2.DebugFlags;
import app.device.DeviceInfo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class NotificationOptions {
	private static JSONObject getNotificationJson(boolean create) {
		JSONObject notificationJson = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "notification", create);
		if (create) Options.getWrite().invalidate();
		return notificationJson;
	}

	public static String getTheme() {
		JSONObject json = getNotificationJson(false);

		// The manufacturer match ignores case, but the model checks are case-sensitive substring
		// tests. Any model containing "Nexus" or "Y" is excluded.
		boolean isHuawei = Build.MANUFACTURER.toLowerCase().
				indexOf("Huawei".toLowerCase()) != -1 &&
                Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;

		String manufacturer = Build.MANUFACTURER.toLowerCase();
		// Legacy devices only count when running below Android P; the listed manufacturers count
		// on any version.
		boolean needLightStyle = (DeviceInfo.isLegacyDevice && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                || isHuawei || manufacturer.indexOf(
                "Letv".toLowerCase()) != -1 || manufacturer.indexOf("Coolpad".toLowerCase()) != -1
                || manufacturer.indexOf("asus".toLowerCase()) != -1 || manufacturer.indexOf(
                "LeMobile".toLowerCase()) != -1 || manufacturer.indexOf(
                "nubia".toLowerCase()) != -1;
		String theme = JsonUtil.getStringOr(json, "theme", "default");
		// Only the "default" theme is swapped for "day"; an explicitly stored theme is returned
		// unchanged even on these devices.
		if(needLightStyle && "default".equalsIgnoreCase(theme)) theme = "day";
		return theme;
	}

	public static boolean isForecastEnabled() {

		TrialState state = AppRegistry.INSTANCE.getTrialState();
		// The default is on when the state is both unlocked and in an active trial, or when the
		// debug flag forces it. Until a value is stored, the result follows the trial state as it
		// changes.
		boolean defaultForecast = state.isUnlocked() && state.isTrialActive() || DebugFlags.forceForecast;
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableForecast", defaultForecast);
	}

	public static boolean isLandscapeNotificationsEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableLandscapeNotifications", true);
	}

	public static boolean isNotificationsEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enable", true);
	}

	public static boolean isSystemBlocked() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "systemBlocked", false);
	}

	public static boolean isRainNotificationEnabled() {
		JSONObject json = getNotificationJson(false);
		JSONObject rainJson = JsonUtil.getObject(json, "rain");
		return JsonUtil.getBooleanOr(rainJson, "enabled", true);
	}

	public static boolean isTemperatureNotificationEnabled() {
		JSONObject json = getNotificationJson(false);
		JSONObject temperatureJson = JsonUtil.getObject(json, "temperature");
		return JsonUtil.getBooleanOr(temperatureJson, "enabled", true);
	}

	public static boolean isValreFenNotificationEnabled() {
		JSONObject json = getNotificationJson(false);
		JSONObject temperatureJson = JsonUtil.getObject(json, "temperature_leap");

		return JsonUtil.getBooleanOr(temperatureJson, "enabled", true);
	}

	public static void setForecastEnabled(boolean value) {
		if (isForecastEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", value);
		Options.getWrite().invalidate();
	}

	public static void setLandscapeNotificationsEnabled(boolean value) {
		if (isLandscapeNotificationsEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
		Options.getWrite().invalidate();
	}

	public static void setNotificationsEnabled(boolean value) {
		if (isNotificationsEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enable", value);
		Options.getWrite().invalidate();
	}

	public static void setSystemBlocked(boolean value) {
		if (isSystemBlocked() == value) return;

		// Reporting and analytics run only on an actual transition, because the equality check
		// above has already returned when the value is unchanged.
		if (value) {
			StationListController.report("temperatureNotificationMissing");
		} else {
			Analytics.logEvent("temperature_notification_recovered", null);
		}

		JsonUtil.putBoolean(getNotificationJson(true), "systemBlocked", value);
		Options.getWrite().invalidate();
	}

	public static void setRainEnabled(boolean value) {
		if (isRainNotificationEnabled() == value) return;
		// The rain sub-object is created on first write; setTemperatureEnabled and
		// setValreFenEnabled do the same for "temperature" and "temperature_leap".
		JSONObject rainJson = JsonUtil.getObjectOrCreate(getNotificationJson(true), "rain", true);
		JsonUtil.putBoolean(rainJson, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setLockScreenEnabled(boolean value) {
		if (isLockScreenEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", value);
		Options.getWrite().invalidate();
	}

	public static void setTemperatureEnabled(boolean value) {
		if (isTemperatureNotificationEnabled() == value) return;
		JSONObject temperatureJson = JsonUtil.getObjectOrCreate(getNotificationJson(true), "temperature", true);
		JsonUtil.putBoolean(temperatureJson, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setValreFenEnabled(boolean value) {
		if (isValreFenNotificationEnabled() == value) return;

		JSONObject leapJson = JsonUtil.getObjectOrCreate(getNotificationJson(true), "temperature_leap", true);
		JsonUtil.putBoolean(leapJson, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setTheme(String theme) {
		JsonUtil.putString(getNotificationJson(true), "theme", theme);
		Options.getWrite().invalidate();
	}

	public static boolean isLockScreenEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableOnLockScreen", true);
	}
}
