/*
 * Static accessors for app-wide flags, counters and timestamps, kept in two stores. Most keys live
 * in the shared Options JSON tree: reads go through Options.geti(false), and writes go through
 * Options.geti(true) followed by Options.getWrite().invalidate(). The setX/getX2 helpers, the
 * launch and session counts and the stop, destroy and purge timestamps use the app's
 * SharedPreferences instead, with no invalidate. Timestamps are stored as strings from
 * TimeUtils.format and read back to longs with TimeUtils.parse. GuideOptions and AppUpdateOptions
 * apply the same read, create and invalidate pattern to their own sub-objects of the JSON root.
 */
package app.settings2;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import app.config2.DebugFlags;
import core.AppContext;
import app.config2.Log2;
import app.datetime.TimeUtils;
import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class GeneralOptions {
	/**
	 * Picks 10,000 ms (10 s), 86,400,000 ms (one day) or 2,592,000,000 ms (30 days). The last
	 * product passes Integer.MAX_VALUE, and the trailing 1000L is what makes that multiplication
	 * happen in long.
	 */
	public static final long expiryPeriodMs = DebugFlags.shortExpiry ? 10000L : (DebugFlags.dailyExpiry ? 24 * 60 * 60 * 1000L : 30 * 24 * 60 * 60 * 1000L);
	/**
	 * The parent object is always fetched with getOptionsJson(false), whatever create is; only the
	 * "fun" child lookup receives the create flag.
	 */
	private static JSONObject getFunJson(boolean create) {
		return JsonUtil.getObjectOrCreate(getOptionsJson(false), "fun", create);
	}

	private static JSONObject getLandscapesSelectedJson(boolean create) {
		return JsonUtil.getObjectOrCreate(getOptionsJson(false), "landscapesThatWereSelected", create);
	}

	/**
	 * Every JSON accessor in this class funnels through here. Getters pass false, while setters
	 * pass true and then call invalidate.
	 */
	private static JSONObject getOptionsJson(boolean create) {
		return Options.geti(create).getJson();
	}

	public static int getGmtCorrectionMinutes() {
		return JsonUtil.getIntOr(getOptionsJson(false), "gmtCorrectionMinutes", 0);
	}

	/**
	 * -1 means no install version code was ever stored.
	 */
	public static int getInstallVersionCode() {
		return JsonUtil.getIntOr(getOptionsJson(false), "installVersionCode", -1);
	}

	/**
	 * The timestamp is stored as a formatted string, so it is parsed back to a long on every read.
	 */
	public static long getRadarLastUseTimestamp() {
		return TimeUtils.parse(JsonUtil.getStringOr(getOptionsJson(false), "radarLastUseTimestamp", null));
	}

	/**
	 * A fresh install reports 5 trial days until setRadarTrialDaysLeft stores a value.
	 */
	public static int getRadarTrialDaysLeft() {
		return JsonUtil.getIntOr(getOptionsJson(false), "radarTrialDaysLeft", 5);
	}

	public static long getRateClickedGmt() {
		return TimeUtils.parse(JsonUtil.getStringOr(getOptionsJson(false), "rateClickedGmt", null));
	}

	public static boolean isRateClickedOlderThanDay() {
		long rateClicked = getRateClickedGmt();
		// A zero result counts as "never clicked", so the method answers false rather than
		// comparing against the epoch.
		if (rateClicked == 0) {
			return false;
		}
		
		long now = TimeUtils.now();
		// 86,400,000 ms fits in an int. For example, a click at T with now = T + 90,000,000 gives
		// true, and now = T + 3,600,000 gives false.
		int oneDayMs = 60 * 60 * 1000 * 24;
		return now - rateClicked > oneDayMs;
	}

	/**
	 * The per-landscape flags sit under "landscapesThatWereSelected", keyed by id; an id never
	 * added reads false.
	 */
	public static boolean hasSelectedLandscape(String id) {
		return JsonUtil.getBooleanOr(getLandscapesSelectedJson(false), id, false);
	}

	public static boolean isFunEnabled() {
		return JsonUtil.getBooleanOr(getFunJson(false), "enabled", true);
	}

	public static boolean isHudSwipedDown() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedDown", false);
	}

	public static boolean isHudSwipedUp() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedUp", false);
	}

	public static boolean isImmersiveMode() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "immersiveMode", false);
	}

	public static boolean isLandscapeButtonTapped() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeButtonTapped", false);
	}

	public static boolean isLandscapeWasSelected() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeWasSelected", false);
	}

	public static boolean isPhotoLandscapeMade() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "photoLandscapeMade", false);
	}

	public static boolean isPhotoLandscapesUpgraded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
	}

	public static boolean isRegionsUpgraded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
	}

	public static boolean isDigestsDiscarded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wereDigestsDiscarded", false);
	}

	/**
	 * Only ever sets the flag to true; nothing in this class clears it.
	 */
	public static void setDigestsDiscarded() {
		JsonUtil.putBoolean(getOptionsJson(true), "wereDigestsDiscarded", true);
		Options.getWrite().invalidate();
	}

	/**
	 * 1 is the default; a higher value fires the shake gesture on a gentler shake.
	 */
	public static float getShakeSensitivity() {
		return JsonUtil.getFloat(getOptionsJson(false), "shakeSensitivity", 1f);
	}

	/**
	 * The session count starts at 1, so the first session is the one before any increment.
	 */
	public static boolean isFirstSession() {
		return getActivitySessionCount() <= 1;
	}

	/**
	 * The tutorial steps the main screen shows once each; the tutorial atlas is loaded while one
	 * of them is unseen.
	 */
	public static boolean isTimeTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "timeTutorialSeen", false);
	}

	public static boolean isLocationTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "locationTutorialSeen", false);
	}

	public static boolean isWeatherTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "weatherTutorialSeen", false);
	}

	public static boolean isLandscapeTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeTutorialSeen", false);
	}

	public static boolean isForecastTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "forecastTutorialSeen", false);
	}

	/**
	 * The last persistent landscape shown; read back through SettingsStore.getLandscapeId().
	 */
	public static void setLandscapeId(String landscapeId) {
		// Goes to SharedPreferences rather than the Options JSON, so no invalidate follows.
		GeneralOptions.setString("landscapeId", landscapeId);
	}

	public static boolean isShowExitConfirmation() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExitConfirmation", true);
	}

	public static boolean isShowExternalStorageAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExternalStorageAlert", true);
	}

	public static boolean isShowStatusBar() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showStatusBar", true);
	}

	public static boolean isShowUnlimitedVsFreeAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showUnlimitedVsFreeAlert", true);
	}

	public static boolean isSkipPsi() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "skipPsi", false);
	}

    public static boolean isTutorialComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialComplete", false);
	}

	public static boolean isTutorialInspectorComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialInspectorComplete", false);
	}

	public static boolean isTutorialSwipeDownCancelled() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownCancelled", false);
	}

	public static boolean isTutorialSwipeDownComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownComplete", false);
	}

	public static void markLandscapeButtonTapped() {
		// The boolean is written only the first time, but the tap timestamp below is refreshed,
		// and invalidate runs, on every call.
		if (!isLandscapeButtonTapped()) {
			JsonUtil.putBoolean(getOptionsJson(true), "landscapeButtonTapped", true);
		}

		String timestamp = TimeUtils.format(TimeUtils.now());
		JsonUtil.putString(getOptionsJson(true), "landscapeButtonTapTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	public static void markRegionsUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "wereRegionsUpgradedForYoWindow_2_7", true);
		Options.getWrite().invalidate();
	}

	public static void markHudSwipedDown() {
		// The early return skips both the write and the invalidate once the flag is already set;
		// markHudSwipedUp, markPhotoLandscapeMade and markLandscapeSelected follow the same
		// pattern.
		if (isHudSwipedDown()) {
			return;
		}

		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedDown", true);
		Options.getWrite().invalidate();
	}

	public static void markHudSwipedUp() {
		if (isHudSwipedUp()) {
			return;
		}

		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedUp", true);
		Options.getWrite().invalidate();
	}

	public static void markPhotoLandscapeMade() {
		if (isPhotoLandscapeMade()) {
			return;
		}
		JsonUtil.putBoolean(getOptionsJson(true), "photoLandscapeMade", true);
		Options.getWrite().invalidate();
	}

	public static void markPhotoLandscapesUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getWrite().invalidate();
	}

	/**
	 * A generic writer for JSON keys that have no dedicated setter; pair it with getLongOption. It
	 * is distinct from setLong, which writes to SharedPreferences.
	 */
	public static void putLongOption(String key, long timestamp) {
		Log2.debug("OptionsGeneral", "putOption: %s -> %d", key, timestamp);
		JsonUtil.putLong(getOptionsJson(true), key, timestamp);
		Options.getWrite().invalidate();
	}

	public static void putStringOption(String key, String value) {
		Log2.debug("OptionsGeneral", "putOption: %s -> %s", key, value);
		JsonUtil.putString(getOptionsJson(true), key, value);
		Options.getWrite().invalidate();
	}

	/**
	 * Passes create true, so an absent options object is created before the key is removed.
	 */
	public static void removeOption(String key) {
		JsonUtil.remove2(getOptionsJson(true), key);
		Options.getWrite().invalidate();
	}

	/**
	 * Stored in SharedPreferences; getActivitySessionCount reads it back with a default of 1.
	 */
	public static void setActivitySessionCount(long activitySessionCount) {
		GeneralOptions.setLong("activity_session_count", activitySessionCount);
	}

	public static void setActivityStopTimestamp(long timestamp) {
		String value = TimeUtils.format(timestamp);
		GeneralOptions.setString("activity_stop_timestamp", value);
	}

	public static void setAnimatePhotoLandscapes(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "animatePhotoLandscapes", value);
		Options.getWrite().invalidate();
	}

	public static void markLandscapeSelected() {
		if (GeneralOptions.isLandscapeWasSelected()) {
			return;
		}
		JsonUtil.putBoolean(getOptionsJson(true), "landscapeWasSelected", true);
		Options.getWrite().invalidate();
	}

	public static void setAppDestroyTimestamp(long timestamp) {
		String value = TimeUtils.format(timestamp);
		GeneralOptions.setString("appDestroyTimestamp", value);
	}

	public static void setBoolean(String key, boolean value) {
		Log2.info("OptionsGeneral", "setBoolean: %s -> %b", key, value);
		// SharedPreferences.apply updates memory at once and writes to disk asynchronously;
		// setInt, setLong and setString do the same.
		AppContext.getApp().getPreferences().edit().putBoolean(key, value).apply();
	}

	public static boolean isTutorialFinished() {
		// All four flags must be true. The swipe-down cancelled and complete flags play no part in
		// this check.
		return isTutorialComplete() && isTutorialInspectorComplete() && isHudSwipedDown() && isHudSwipedUp();
	}

	public static void setFunEnabled(boolean value) {
		JsonUtil.putBoolean(getFunJson(true), "enabled", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Resets the flag to false, so a later markPhotoLandscapeMade call writes it again.
	 */
	public static void clearPhotoLandscapeMade() {
		JsonUtil.putBoolean(getOptionsJson(true), "photoLandscapeMade", false);
		Options.getWrite().invalidate();
	}

	public static void setGmtCorrectionMinutes(int minutes) {
		JsonUtil.putInt(getOptionsJson(true), "gmtCorrectionMinutes", minutes);
		Options.getWrite().invalidate();
	}

	public static long getActivitySessionCount() {
		// Default 1, so before any setActivitySessionCount call isFirstSession is true and the
		// report-button threshold in UserWeatherOptions counts from 1.
		return getLong2("activity_session_count", 1);
	}

	public static void setImmersiveMode(boolean immersiveMode) {
		JsonUtil.putBoolean(getOptionsJson(true), "immersiveMode", immersiveMode);
		Options.getWrite().invalidate();
	}

	public static long getActivityStopTimestamp() {
		String value = GeneralOptions.getString2("activity_stop_timestamp");
		return TimeUtils.parse(value);
	}

	public static void setInstallVersionCode(int value) {
		JsonUtil.putInt(getOptionsJson(true), "installVersionCode", value);
		Options.getWrite().invalidate();
	}

	public static long getAppDestroyTimestamp() {
		String value = GeneralOptions.getString2("appDestroyTimestamp");
		return TimeUtils.parse(value);
	}

	public static void setInt(String key, int value) {
		Log2.debug("OptionsGeneral", "setLong: %s -> %d", key, value);
		AppContext.getApp().getPreferences().edit().putInt(key, value).apply();
	}

	public static boolean getBoolean2(String key, boolean defaultValue) {
		return AppContext.getApp().getPreferences().getBoolean(key, defaultValue);
	}

	public static void setLaunchCount(long launchCount) {
		SharedPreferences.Editor e = AppContext.getApp().getPreferences().edit();
	    e.putLong("launchCount", launchCount);
	    // Uses commit, which writes synchronously, unlike the apply used by the other
	    // SharedPreferences setters here.
	    e.commit();
	}

	public static void setLong(String key, long value) {
		Log2.debug("OptionsGeneral", "setLong: %s -> %d", key, value);
		AppContext.getApp().getPreferences().edit().putLong(key, value).apply();
	}

	public static void addSelectedLandscape(String id) {
		if (hasSelectedLandscape(id)) return;
		JsonUtil.putBoolean(getLandscapesSelectedJson(true), id, true);
		Options.getWrite().invalidate();
	}

	public static void setNextFilesPurgeGmt(long nextFilesPurgeGmt) {
		SharedPreferences.Editor e = AppContext.getApp().getPreferences().edit();

		String value = TimeUtils.format(nextFilesPurgeGmt);
		// Stored as a formatted string in SharedPreferences; getNextFilesPurgeGmt reads it with a
		// null default and parses it.
		e.putString("nextFilesPurgeGmt", value);

		e.apply();
	}

	public static int getInt2(String key, int defaultValue) {
		return AppContext.getApp().getPreferences().getInt(key, defaultValue);
	}

	public static void setParallaxEnabled(boolean enabled) {
		JSONObject json = getOptionsJson(true);
		// Creates the "parallax" sub-object when it is absent, so the flag always lands at
		// parallax.enabled.
		JSONObject parallaxJson = JsonUtil.getObjectOrCreate(json, "parallax", true);
		JsonUtil.putBoolean(parallaxJson, "enabled", enabled);
		Options.getWrite().invalidate();
	}

	public static long getLandscapeButtonTapTimestamp() {
		// Unlike the other timestamp getters, this one reads with JsonUtil.getString and passes no
		// explicit default.
		return TimeUtils.parse(JsonUtil.getString(getOptionsJson(false), "landscapeButtonTapTimestamp"));
	}

	public static void setRadarLastUseTimestamp(long gmt) {
		String value = TimeUtils.format(gmt);
		JsonUtil.putString(getOptionsJson(true), "radarLastUseTimestamp", value);
		Options.getWrite().invalidate();
	}

	public static void setRadarTrialDaysLeft(int days) {
		JsonUtil.putInt(getOptionsJson(true), "radarTrialDaysLeft", days);
		Options.getWrite().invalidate();
	}

	public static long getLaunchCount() {
		// -1 means the launch count was never stored.
		long res = AppContext.getApp().getPreferences().getLong("launchCount", -1);
		return res;
	}

	public static void markRateClicked() {
		long now = TimeUtils.now();
		String value = TimeUtils.format(now);
		JsonUtil.putString(getOptionsJson(true), "rateClickedGmt", value);
		Options.getWrite().invalidate();
	}

	public static long getLong2(String key, long dflt) {
		return AppContext.getApp().getPreferences().getLong(key, dflt);
	}

	public static void setShowExitConfirmation(boolean show) {
		// The comparison uses the effective value, default true included, so setting true on an
		// unset key writes nothing and leaves the key absent.
		if (isShowExitConfirmation() == show) return;
		JsonUtil.putBoolean(getOptionsJson(true), "showExitConfirmation", show);
		Options.getWrite().invalidate();
	}

	public static long getNextFilesPurgeGmt() {
		SharedPreferences p = AppContext.getApp().getPreferences();
		String value = p.getString("nextFilesPurgeGmt", null);
		return TimeUtils.parse(value);
	}

	public static void setShowExternalStorageAlert(boolean show) {
		JsonUtil.putBoolean(getOptionsJson(true), "showExternalStorageAlert", show);
		Options.getWrite().invalidate();
	}

	public static void setSkipPsi(boolean value) {
		if (isSkipPsi() == value) return;
		JsonUtil.putBoolean(getOptionsJson(true), "skipPsi", value);
		Options.getWrite().invalidate();
	}

	/**
	 * A generic reader for JSON keys written by putLongOption; getStringOption below pairs with
	 * putStringOption.
	 */
	public static long getLongOption(String key, long dfValue) {
		return JsonUtil.getLongOr(getOptionsJson(false), key, dfValue);
	}

	public static void setString(String key, String value) {
		AppContext.getApp().getPreferences().edit().putString(key, value).apply();
	}

	public static String getStringOption(String key) {
		return JsonUtil.getStringOr(getOptionsJson(false), key, null);
	}

	public static void setTutorialComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialComplete", value);
		Options.getWrite().invalidate();
	}

	public static void setTutorialInspectorComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialInspectorComplete", value);
		Options.getWrite().invalidate();
	}

	public static void setTutorialSwipeDownCancelled(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownCancelled", value);
		Options.getWrite().invalidate();
	}

	public static void setTutorialSwipeDownComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownComplete", value);
		Options.getWrite().invalidate();
	}

	public static String getString2(String key) {
		return AppContext.getApp().getPreferences().getString(key, null);
	}

	public static boolean isAnimatePhotoLandscapes() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "animatePhotoLandscapes", true);
	}

	public static boolean isParallaxEnabled() {
		// The debug flag overrides any stored choice. Without a stored value, parallax defaults to
		// enabled.
		if (DebugFlags.parallaxDisabled) return false;
		JSONObject parallaxJson = JsonUtil.getObject(getOptionsJson(false), "parallax");
		return JsonUtil.getBooleanOr(parallaxJson, "enabled", true);
	}


	public static Uri getUri(String key) {
		String uriString = getStringOption(key);
		// Both an empty string and a missing key give null instead of an empty Uri.
		Uri uri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
		return uri;
	}

	/**
	 * Each guide keeps its own JSON object under the root, named by the string passed to its
	 * constructor.
	 */
	static public GuideOptions alarmNotificationGuide = new GuideOptions("alarmNotificationDisabledGuide");
	static public GuideOptions backgroundLocationGuide =  new GuideOptions("backgroundLocationDisabledGuide");
	static public GuideOptions authoredLandscapesGuide =  new GuideOptions("authoredLandscapesAndroidQMigrationGuide");

	/** Option sections */

	public static class GuideOptions {
		/**
		 * The root-level JSON key for this guide's sub-object.
		 */
		protected final String key;
		public GuideOptions(String key) {
			this.key = key;
		}

		public boolean isShow() {
			// A guide is shown until setShow(false) is stored.
			return JsonUtil.getBooleanOr(getJson(false), "show", true);
		}

		public void setShow(boolean value) {
			JsonUtil.putBoolean(getJson(true), "show", value);
			Options.getWrite().invalidate();
		}


		public long getTimestamp() {
			String value = JsonUtil.getStringOr(getJson(false), "timestamp", null);
			return TimeUtils.parse(value);
		}

		public void setTimestamp(long value) {
			// Skips the write and the invalidate when the parsed stored time already equals the
			// new value.
			if(getTimestamp() == value) return;
			JsonUtil.putString(getJson(true), "timestamp", TimeUtils.format(value));
			Options.getWrite().invalidate();
		}

		public JSONObject getJson(boolean create) {
			return JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), key, create);
		}

	}

	/**
	 * Holds the last app version code for which an update was offered, under the "appUpdate"
	 * sub-object; it reads 0 when no offer was ever recorded.
	 */
	public static class AppUpdateOptions {

		private static JSONObject getAppUpdateJson(boolean create) {
			JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "appUpdate", create);
			return json;
		}

		public static long getLastOfferVersionCode() {
			return JsonUtil.getLongOr(getAppUpdateJson(false), "lastOfferVersionCode", 0L);
		}

		public static void setLastOfferVersionCode(long versionCode) {
			JsonUtil.putLong(getAppUpdateJson(true), "lastOfferVersionCode", versionCode);
			Options.getWrite().invalidate();
		}
	}

}
