/*
 * Records and reads two timestamps under the psiDisplayTimestamp and psiBuyUnlimitedTimestamp keys
 * of the app's SharedPreferences, stored as strings formatted by TimeUtils. The save methods write
 * the current time and call commit(), which writes synchronously. Reading a key that was never
 * saved passes null to parseTimestamp.
 */
package app.settings2;

import android.content.SharedPreferences;

import core.AppContext;
import app.datetime.TimeUtils;

public class PsiTimestamps {
    public static long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseTimestamp(AppContext.getInstance().getPreferences().getString("psiBuyUnlimitedTimestamp", null));
    }

    public static long getPsiDisplayTimestamp() {
        return TimeUtils.parseTimestamp(AppContext.getInstance().getPreferences().getString("psiDisplayTimestamp", null));
    }

    public static void savePsiBuyUnlimitedTimestamp() {
        SharedPreferences.Editor editor = AppContext.getInstance().getPreferences().edit();
        editor.putString("psiBuyUnlimitedTimestamp", TimeUtils.formatTimestamp(TimeUtils.getCurrentTime()));
        editor.commit();
    }

    public static void savePsiDisplayTimestamp() {
        SharedPreferences.Editor editor = AppContext.getInstance().getPreferences().edit();
        editor.putString("psiDisplayTimestamp", TimeUtils.formatTimestamp(TimeUtils.getCurrentTime()));
        editor.commit();
    }
}
