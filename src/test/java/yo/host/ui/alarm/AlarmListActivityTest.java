/*
 * Opens the alarm list on a fresh host and checks the one default alarm in AlarmStore. It then
 * turns the alarm on through its row's Switch and checks both the stored enabled flag and the
 * trigger time scheduled with AlarmManager. resetHost after each test returns the host to a fresh
 * profile, so the seeded alarm list starts empty again.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings2.AlarmStore;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.app.start.HostTestSupport;

/** First open seeds a disabled weekday 08:00 alarm; switching it on stores it and sets a system alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class AlarmListActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void seedsDefaultAlarmAndSchedulesItWhenSwitchedOn() throws Exception {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        HostTestSupport.waitForHost();
        // The main looper is idled after the host is ready, so work the activity posted has run
        // before the store is read.
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray alarms = AlarmStore.getAlarms(false);
        assertEquals(1, alarms.length());
        JSONObject alarm = alarms.getJSONObject(0);
        assertEquals(8, alarm.getInt("hour"));
        // The same 31 is passed to nextAlarmTime below, so the stored days and the scheduled time
        // are checked against one value.
        assertEquals(31, alarm.getInt("daysofweek"));
        assertEquals(0, alarm.getInt("enabled"));

        ViewGroup content = activity.findViewById(R.id.content);
        ListView list = find(content, ListView.class);
        // The row is built straight from the adapter with no convertView, so the check does not
        // depend on the ListView having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        Switch enabled = find((ViewGroup) row, Switch.class);
        assertFalse(enabled.isChecked());
        enabled.performClick();

        assertEquals(1, AlarmStore.getAlarm(alarm.getLong("_id")).getInt("enabled"));
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The expected time comes from the same hour 8, minute 0 and days 31 as the stored alarm,
        // taken from the current calendar at assertion time.
        long expected = AlarmStateManager.nextAlarmTime(Calendar.getInstance(), 8, 0, 31).getTimeInMillis();
        assertEquals(expected, shadowOf(manager).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(AlarmStore.getNextAlarmId() > 1);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, testing each
     * child before descending into it; returns null when none matches, which callers dereference
     * directly.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
