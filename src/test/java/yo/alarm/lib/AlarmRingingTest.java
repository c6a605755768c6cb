/*
 * Drives alarms through AlarmStateManager as the system would. setAlarm inserts an alarm row,
 * schedules its next instance and returns the intent that the shadow AlarmManager would deliver.
 * One test dismisses a one-time alarm, and the other fires an alarm set for every day, starts
 * AlarmService, rings and snoozes it. The host is reset after each test.
 */
package yo.alarm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.alarm.model.AlarmRecord;
import app.alarm.sound.AlarmContentHelper;
import app.alarm.sound.AlarmSoundController;
import app.settings2.AlarmStore;
import yo.alarm.AlarmContentProvider;
import yo.app.start.HostTestSupport;

/** An alarm fires as AlarmManager delivers it, rings with the nature sounds, and is snoozed or dismissed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class AlarmRingingTest {
    @After
    public void resetHost() throws Exception {
        // Each test gets a new Application while the host is per process, so it must be reset for
        // the next test.
        HostTestSupport.resetHost();
    }

    /** Stores an enabled 07:30 alarm on the given days and returns the intent its system alarm delivers. */
    private static Intent setAlarm(Application app, int days, ShadowAlarmManager alarms) {
        ContentValues values = new ContentValues();
        values.put("hour", 7);
        values.put("minutes", 30);
        values.put("daysofweek", days);
        values.put("enabled", true);
        values.put("vibrate", true);
        // The column keys match the alarm table, and the ringtone points at the content provider's
        // RINGTONES_URI.
        values.put("label", "");
        values.put("ringtone", AlarmContentProvider.RINGTONES_URI.toString());
        // The dismiss test reads this alarm row afterwards and expects it disabled, not deleted.
        values.put("delete_after_use", false);
        AlarmStateManager.scheduleNextInstance(app, AlarmContentHelper.insertAlarm(values));
        // The PendingIntent keeps the intent it wraps, and that intent is what onReceive gets in
        // the tests.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    /** The next start of the alarm service (the host starts its own services meanwhile). */
    private static Intent nextAlarmServiceStart(Application app) {
        Intent intent;
        do {
            // Each call takes one queued service start, so starts of the host's other services are
            // skipped until AlarmService or an empty queue (null) is reached.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !AlarmService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void dismissedOneTimeAlarmIsSwitchedOff() throws Exception {
        HostTestSupport.waitForHost();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Days 0 means a one-time alarm, and -1 is returned if the instance id extra is missing.
        long instanceId = setAlarm(app, 0, alarms).getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        long alarmId = AlarmStore.getAlarmInstance(instanceId).getLong("alarm_id");
        new AlarmStateManager().onReceive(app, AlarmStateManager.createStateChangeIntent(app, "DISMISS_TEST",
                instanceId, AlarmStateManager.DISMISSED_STATE));
        assertNull(AlarmStore.getAlarmInstance(instanceId));
        assertEquals(0, AlarmStore.getAlarm(alarmId).getInt("enabled"));
        // Alarms set with a listener have no PendingIntent and are skipped; every other one must
        // target a different instance.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (scheduled.operation == null) continue;
            assertTrue(shadowOf(scheduled.operation).getSavedIntent().getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1) != instanceId);
        }
    }

    @Test
    public void firesRingsAndSnoozes() throws Exception {
        HostTestSupport.waitForHost();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 127 sets bits 0 to 6, so the alarm repeats every day.
        Intent fire = setAlarm(app, 127, alarms);
        // Passing the scheduled intent back to onReceive stands for the alarm going off.
        new AlarmStateManager().onReceive(app, fire);
        long instanceId = fire.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        assertEquals(AlarmStateManager.FIRED_STATE, AlarmStore.getAlarmInstance(instanceId).getInt("alarm_state"));

        Intent start = nextAlarmServiceStart(app);
        assertEquals(AlarmService.START_ALARM_ACTION, start.getAction());
        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        assertEquals(AlarmService.ALARM_TRIGGERED_ACTION, shadowOf(app).getNextStartedActivity().getAction());

        AlarmSoundController sound = new AlarmSoundController(app);
        sound.playAlarm(AlarmRecord.getInstance(app.getContentResolver(), instanceId));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Taken just before snoozing: for before = t, the new trigger must lie in (t + 540000, t +
        // 600000] ms.
        long before = Calendar.getInstance().getTimeInMillis();
        new AlarmStateManager().onReceive(app, AlarmStateManager.createStateChangeIntent(app, "SNOOZE_TEST",
                instanceId, AlarmStateManager.SNOOZE_STATE));
        sound.release();
        JSONObject snoozed = AlarmStore.getAlarmInstance(instanceId);
        assertEquals(AlarmStateManager.SNOOZE_STATE, snoozed.getInt("alarm_state"));
        long again = alarms.getNextScheduledAlarm().getTriggerAtMs();
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(again);
        // The stored snooze minutes must match the minute of the rescheduled trigger.
        assertEquals(ring.get(Calendar.MINUTE), snoozed.getInt("minutes"));
        assertTrue(again > before + 9 * 60_000L && again <= before + 10 * 60_000L);
        // Snoozing also sends AlarmService a stop.
        assertEquals(AlarmService.STOP_ALARM_ACTION, nextAlarmServiceStart(app).getAction());
    }
}
