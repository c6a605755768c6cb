/*
 * A singleton holding user-weather settings under "userWeather" in the Options JSON: how long
 * user-entered weather is kept, whether the report button shows, and a report count. Writers
 * create the object, which invalidates, then write and invalidate again.
 */
package app.settings2;

import app.config.AppRegistry;
import app.config.TrialState;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

final public class UserWeatherOptions {

    static public final UserWeatherOptions instance = new UserWeatherOptions();

    private UserWeatherOptions() {
        // Singleton
    }

    private JSONObject getUserWeatherJson(boolean create) {
        JSONObject json = JsonUtil.getObjectOrCreate(Options.Companion.geti(create).getJson(), "userWeather", create);
        if (create) Options.Companion.getWrite().invalidate();
        return json;
    }

    public long getKeepWeatherMs() {
        // The default is 15 × 60 × 1000 = 900,000 ms, or 15 minutes.
        return JsonUtil.getLongOr(getUserWeatherJson(false), "keepWeatherMs", 15 * 60 * 1000);
    }

    public void setKeepWeatherMs(long value) {
        // Returns early when the value is unchanged, so no create or invalidate happens.
        if ((float) getKeepWeatherMs() == value) return;
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putLong(json, "keepWeatherMs", value);
        Options.Companion.getWrite().invalidate();
    }

    public boolean isReportButtonShown() {
        TrialState state = AppRegistry.INSTANCE.getTrialState();
        // With nothing stored, the button shows once the session count reaches 20 and the trial
        // state is unlocked; a stored "showReportButton" overrides this default.
        boolean value = GeneralOptions.getActivitySessionCount() >= 20L && state.isUnlocked();
        return isReportButtonVisible(value);
    }

    public boolean isReportButtonVisible(boolean defaultValue) {
        JSONObject json = getUserWeatherJson(false);
        return JsonUtil.getBooleanOr(json, "showReportButton", defaultValue);
    }

    public void setShowReportButton(boolean value) {
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putBoolean(json, "showReportButton", value);
        Options.Companion.getWrite().invalidate();
    }
    public long getReportCount() {
        JSONObject json = getUserWeatherJson(false);
        return JsonUtil.getLongOr(json,"reportCount", 0L);
    }

    public void setReportCount(long count) {
        if (getReportCount() == count) return;
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putLong(json,"reportCount", count);
        Options.Companion.getWrite().invalidate();
    }


}
