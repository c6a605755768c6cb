package alarms;

import android.net.Uri;

/**
 * Names of the app's alarm clock content provider (the alarm list); the clock widget watches
 * its alarms table to show the next alarm.
 */
public final class AlarmContract {
    public static final String AUTHORITY = "yo.app.deskclock.provider";

    private AlarmContract() {
    }

    public static final class Alarms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");

        private Alarms() {
        }
    }
}
