/*
 * Receives state-change broadcasts for alarm instances and applies them, and schedules all alarms
 * again after boot or a time or timezone change. Alarms and instances are read from AlarmStore as
 * JSON and written back through AlarmContentHelper as full ContentValues rows built by
 * mergeInstance or alarmValues. Each scheduled instance gets a fire PendingIntent that broadcasts
 * FIRED_STATE back to this receiver; firing starts AlarmService, while snooze, missed and dismiss
 * stop it. Finishing an instance either creates the alarm's next instance through nextAlarmTime,
 * or switches the alarm off.
 */
package yo.alarm.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import app.alarm.model.AlarmRecord;
import app.alarm.sound.AlarmContentHelper;
import app.alarms.AlarmScheduler;
import app.config2.Log2;
import app.settings2.AlarmStore;

/**
 * Moves alarm instances through their states (fired, snoozed, missed, dismissed) and schedules
 * the next instance of each enabled alarm with the system alarm manager. State changes arrive as
 * broadcasts made by {@link #createStateChangeIntent}.
 */
public class AlarmStateManager extends BroadcastReceiver {
    private static final String TAG = "AlarmStateManager";

    public static final String CHANGE_STATE_ACTION = "yo.alarm.CHANGE_STATE";
    /**
     * AlarmService uses the same key for the instance id in its own intents.
     */
    public static final String EXTRA_INSTANCE_ID = "_id";
    public static final String EXTRA_ALARM_STATE = "intent.extra.alarm.state";

    /**
     * Values of the "alarm_state" column; 0 to 3 are only stored, 4 to 7 also start or stop
     * AlarmService.
     */
    public static final int SILENT_STATE = 0;
    public static final int LOW_NOTIFICATION_STATE = 1;
    public static final int HIDE_NOTIFICATION_STATE = 2;
    public static final int HIGH_NOTIFICATION_STATE = 3;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int MISSED_STATE = 6;
    public static final int DISMISSED_STATE = 7;

    /**
     * Snooze length in minutes, added to the current time by snooze.
     */
    public static final int SNOOZE_MINUTES = 10;

    /**
     * Overload that takes the id from the record.
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmRecord instance, int state) {
        return createStateChangeIntent(context, tag, instance.id, state);
    }

    public static Intent createStateChangeIntent(Context context, String tag, long instanceId, int state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        // The tag only tells the intents of one instance apart (for PendingIntent equality).
        intent.addCategory(tag);
        // Extras travel with the intent but are not compared when the system matches pending
        // intents.
        intent.putExtra(EXTRA_INSTANCE_ID, instanceId);
        intent.putExtra(EXTRA_ALARM_STATE, state);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CHANGE_STATE_ACTION.equals(action)) {
            // Missing extras read as -1, and such a broadcast is ignored.
            long instanceId = intent.getLongExtra(EXTRA_INSTANCE_ID, -1);
            int state = intent.getIntExtra(EXTRA_ALARM_STATE, -1);
            if (instanceId != -1 && state != -1) {
                setState(context, instanceId, state);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // A boot or clock change can make the scheduled times wrong, so every alarm gets a
            // fresh next instance.
            scheduleAllAlarms(context);
        }
    }

    public static void setState(Context context, long instanceId, int state) {
        Log2.log(TAG, "setState: instance=" + instanceId + ", state=" + state);
        // A state intent for an instance that no longer exists is only logged.
        JSONObject instance = AlarmStore.getAlarmInstance(instanceId);
        if (instance == null) {
            Log2.log(TAG, "setState: no such instance " + instanceId);
            return;
        }
        switch (state) {
            case FIRED_STATE:
                updateInstanceState(instanceId, FIRED_STATE);
                // The state is stored before the service starts, so the service and the screen it
                // opens see FIRED.
                AlarmService.startAlarm(context, instanceId);
                break;
            case SNOOZE_STATE:
                // stopAlarm does nothing when the service is not running, so snoozing an instance
                // that is not ringing only reschedules it.
                AlarmService.stopAlarm(context, instanceId, "snoozed");
                snooze(context, instanceId);
                break;
            case MISSED_STATE:
            case DISMISSED_STATE:
                // Missed and dismissed end the instance the same way; only the reason sent to
                // AlarmService differs.
                AlarmService.stopAlarm(context, instanceId, state == MISSED_STATE ? "missed" : "dismissed");
                finishInstance(context, instance, instanceId);
                break;
            default:
                // Notification states and any other value are only stored; nothing is scheduled or
                // stopped.
                updateInstanceState(instanceId, state);
                break;
        }
    }

    /**
     * Merging with the stored record keeps every other column of the instance while only the state
     * changes.
     */
    private static void updateInstanceState(long instanceId, int state) {
        ContentValues values = new ContentValues();
        values.put("alarm_state", state);
        // the helper copies every instance column, so the record is read back in full first
        JSONObject instance = AlarmStore.getAlarmInstance(instanceId);
        if (instance == null) {
            return;
        }
        AlarmContentHelper.updateAlarmInstance(instanceId, mergeInstance(instance, values));
    }

    private static ContentValues mergeInstance(JSONObject instance, ContentValues changes) {
        ContentValues values = new ContentValues();
        // Missing numeric fields read as 0, a missing label as "", and a missing or JSON-null
        // ringtone as null.
        values.put("year", instance.optInt("year"));
        values.put("month", instance.optInt("month"));
        values.put("day", instance.optInt("day"));
        values.put("hour", instance.optInt("hour"));
        values.put("minutes", instance.optInt("minutes"));
        values.put("vibrate", isTrue(instance, "vibrate"));
        values.put("label", instance.optString("label", ""));
        values.put("ringtone", instance.isNull("ringtone") ? null : instance.optString("ringtone"));
        values.put("alarm_id", instance.optLong("alarm_id"));
        values.put("alarm_state", instance.optInt("alarm_state"));
        // Entries in changes replace the stored values with the same key.
        values.putAll(changes);
        return values;
    }

    private static void snooze(Context context, long instanceId) {
        JSONObject instance = AlarmStore.getAlarmInstance(instanceId);
        if (instance == null) {
            return;
        }
        // Snoozed at 07:30:45, the time becomes 07:40:45 and is cut to 07:40:00, so the instance
        // rings between nine and ten minutes later.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, SNOOZE_MINUTES);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // The same Calendar gives both the stored date and time and the system alarm time, so the
        // two agree.
        ContentValues changes = timeValues(time);
        changes.put("alarm_state", SNOOZE_STATE);
        AlarmContentHelper.updateAlarmInstance(instanceId, mergeInstance(instance, changes));
        // The fire intent is built as at the first scheduling, so it refers to the same pending
        // intent for this instance.
        AlarmScheduler.schedule(context, time.getTimeInMillis(), createFirePendingIntent(context, instanceId));
    }

    /**
     * The instance is over: it is deleted, and its alarm either gets its next instance (repeating
     * alarm), is deleted (delete after use) or is switched off.
     */
    private static void finishInstance(Context context, JSONObject instance, long instanceId) {
        // The alarm id is read from the record before the instance is passed to the helper.
        long alarmId = instance.optLong("alarm_id", -1);
        // The system alarm is cancelled through a pending intent equal to the one used when
        // scheduling.
        AlarmScheduler.cancel(context, createFirePendingIntent(context, instanceId));
        AlarmContentHelper.getAlarmInstanceStatus(instanceId);
        JSONObject alarm = AlarmStore.getAlarm(alarmId);
        if (alarm == null) {
            return;
        }
        // A non-zero day mask marks a repeating alarm; scheduleNextInstance also drops any
        // remaining instances of it first.
        if (alarm.optInt("daysofweek") != 0) {
            scheduleNextInstance(context, alarmId);
        } else if (isTrue(alarm, "delete_after_use")) {
            AlarmContentHelper.getAlarmStatus(alarmId);
        } else {
            // alarmValues copies the whole row so that only "enabled" changes.
            ContentValues values = alarmValues(alarm);
            values.put("enabled", false);
            AlarmContentHelper.updateAlarm(alarmId, values);
        }
    }

    /**
     * Builds the full alarm row from the stored JSON, with the same defaults as mergeInstance.
     */
    private static ContentValues alarmValues(JSONObject alarm) {
        ContentValues values = new ContentValues();
        values.put("hour", alarm.optInt("hour"));
        values.put("minutes", alarm.optInt("minutes"));
        values.put("daysofweek", alarm.optInt("daysofweek"));
        values.put("enabled", isTrue(alarm, "enabled"));
        values.put("vibrate", isTrue(alarm, "vibrate"));
        values.put("label", alarm.optString("label", ""));
        values.put("ringtone", alarm.isNull("ringtone") ? null : alarm.optString("ringtone"));
        values.put("delete_after_use", isTrue(alarm, "delete_after_use"));
        return values;
    }

    /**
     * Drops the pending instances of the alarm and, if the alarm is enabled, adds and schedules
     * the instance of its next ring time.
     */
    public static void scheduleNextInstance(Context context, long alarmId) {
        // Dropping the old instances first means this call leaves the alarm with one new instance.
        cancelInstances(context, alarmId);
        JSONObject alarm = AlarmStore.getAlarm(alarmId);
        // A missing or disabled alarm ends with no instance and no system alarm.
        if (alarm == null || !isTrue(alarm, "enabled")) {
            return;
        }
        Calendar time = nextAlarmTime(Calendar.getInstance(), alarm.optInt("hour"), alarm.optInt("minutes"),
                alarm.optInt("daysofweek"));
        ContentValues values = timeValues(time);
        values.put("vibrate", isTrue(alarm, "vibrate"));
        values.put("label", alarm.optString("label", ""));
        values.put("ringtone", alarm.isNull("ringtone") ? null : alarm.optString("ringtone"));
        values.put("alarm_id", alarmId);
        // A new instance starts silent; FIRED_STATE is set only when its fire intent arrives.
        values.put("alarm_state", SILENT_STATE);
        long instanceId = AlarmContentHelper.insertAlarmInstance(values);
        // A negative id means the insert failed, so nothing is scheduled.
        if (instanceId < 0) {
            return;
        }
        Log2.log(TAG, "scheduleNextInstance: alarm=" + alarmId + ", instance=" + instanceId + ", time=" + time.getTime());
        AlarmScheduler.schedule(context, time.getTimeInMillis(), createFirePendingIntent(context, instanceId));
    }

    /** Deletes the instances of the alarm and their system alarms. */
    public static void cancelInstances(Context context, long alarmId) {
        JSONArray instances = AlarmStore.getAlarmInstances(false);
        if (instances == null) {
            return;
        }
        // ids first: deleting changes the array
        long[] ids = new long[instances.length()];
        int count = 0;
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.optJSONObject(i);
            // A record without alarm_id reads as -1 and matches only when alarmId is -1.
            if (instance != null && instance.optLong("alarm_id", -1) == alarmId) {
                // ids[0..count) holds the matching ids; the rest of the array stays unused.
                ids[count++] = instance.optLong("_id", -1);
            }
        }
        for (int i = 0; i < count; i++) {
            // Each pending intent is rebuilt as when scheduled, so the system alarm is found and
            // cancelled before the id goes to getAlarmInstanceStatus.
            AlarmScheduler.cancel(context, createFirePendingIntent(context, ids[i]));
            AlarmContentHelper.getAlarmInstanceStatus(ids[i]);
        }
    }

    /** Schedules every stored alarm again (after boot or a clock change). */
    public static void scheduleAllAlarms(Context context) {
        JSONArray alarms = AlarmStore.getAlarms(false);
        if (alarms == null) {
            return;
        }
        // Ids are collected before scheduling, because scheduleNextInstance changes the stored
        // data.
        long[] ids = new long[alarms.length()];
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            ids[i] = alarm == null ? -1 : alarm.optLong("_id", -1);
        }
        for (long id : ids) {
            // Entries that are not objects or lack _id were stored as -1 and are skipped.
            if (id != -1) {
                scheduleNextInstance(context, id);
            }
        }
    }

    /**
     * The first time at hour:minutes after now on one of the days (bit 0 Monday .. bit 6
     * Sunday); any day when days is 0.
     */
    public static Calendar nextAlarmTime(Calendar now, int hour, int minutes, int days) {
        // Working on a clone leaves the caller's Calendar unchanged.
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed, so 07:00 asked at exactly 07:00:00.000 gives
        // tomorrow.
        if (!time.after(now)) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (days != 0) {
            for (int i = 0; i < 7; i++) {
                // Maps Calendar's Sunday=1 .. Saturday=7 to Monday=0 .. Sunday=6: Monday (2) gives
                // 0, Sunday (1) gives 6.
                int dayIndex = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // Now Wednesday 08:00, alarm 07:30, days = 1 (Monday only): Wednesday 07:30 has
                // passed, so the first candidate is Thursday 07:30. Thursday (3) through Sunday
                // (6) are not in the mask and Monday (0) is, so the result is Monday 07:30.
                if ((days & (1 << dayIndex)) != 0) {
                    break;
                }
                // If no bit 0..6 is set, seven days are added and the result falls on the first
                // candidate's weekday one week later.
                time.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return time;
    }

    private static ContentValues timeValues(Calendar time) {
        ContentValues values = new ContentValues();
        // Calendar.MONTH is zero-based (January is 0) and is stored that way.
        values.put("year", time.get(Calendar.YEAR));
        values.put("month", time.get(Calendar.MONTH));
        values.put("day", time.get(Calendar.DAY_OF_MONTH));
        values.put("hour", time.get(Calendar.HOUR_OF_DAY));
        values.put("minutes", time.get(Calendar.MINUTE));
        return values;
    }

    private static PendingIntent createFirePendingIntent(Context context, long instanceId) {
        // Every fire intent uses the "FIRE" tag and FIRED_STATE; only the request code differs
        // between instances.
        Intent intent = createStateChangeIntent(context, "FIRE", instanceId, FIRED_STATE);
        // The request code is the instance id cast to int. FLAG_UPDATE_CURRENT replaces the extras
        // of an equal existing pending intent, and FLAG_IMMUTABLE stops the sender's intent from
        // being filled in by others.
        return PendingIntent.getBroadcast(context, (int) instanceId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stored booleans are 1/0 (cursor style) or true/false. */
    private static boolean isTrue(JSONObject json, String key) {
        // A missing key gives null and reads as false, as does any other type or string.
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "true".equals(value) || "1".equals(value);
    }
}
