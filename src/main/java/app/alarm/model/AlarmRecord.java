package app.alarm.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yo.alarm.AlarmContentProvider;

/**
 * One alarm instance (a single ring of an alarm) as read from the alarm provider's instances
 * table: its ring date and time, vibration, label, ringtone, the alarm it belongs to and its state.
 */
public final class AlarmRecord {
    /** Ringtone Uri meaning "no sound". */
    public static final Uri SILENT_URI = Uri.EMPTY;

    public long id;
    public int year;
    /** Calendar.MONTH, 0 based. */
    public int month;
    public int day;
    public int hour;
    public int minutes;
    public boolean vibrate;
    public String label;
    public Uri ringtone;
    public long alarmId;
    public int alarmState;

    public AlarmRecord(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        year = c.getInt(c.getColumnIndexOrThrow("year"));
        month = c.getInt(c.getColumnIndexOrThrow("month"));
        day = c.getInt(c.getColumnIndexOrThrow("day"));
        hour = c.getInt(c.getColumnIndexOrThrow("hour"));
        minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
        vibrate = readBoolean(c, "vibrate");
        label = c.getString(c.getColumnIndexOrThrow("label"));
        String ringtoneText = c.getString(c.getColumnIndexOrThrow("ringtone"));
        ringtone = ringtoneText == null ? null : Uri.parse(ringtoneText);
        alarmId = c.getLong(c.getColumnIndexOrThrow("alarm_id"));
        alarmState = c.getInt(c.getColumnIndexOrThrow("alarm_state"));
    }

    /** The stored flags come back from the provider as 0/1 or as Boolean text. */
    private static boolean readBoolean(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        if (c.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
            return c.getInt(index) != 0;
        }
        String text = c.getString(index);
        return text != null && (text.equals("1") || Boolean.parseBoolean(text));
    }

    /** The moment this instance rings. */
    public Calendar getAlarmTime() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month);
        time.set(Calendar.DAY_OF_MONTH, day);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** The instance with this id, or null when there is none. */
    public static AlarmRecord getInstance(ContentResolver cr, long instanceId) {
        Cursor cursor = cr.query(ContentUris.withAppendedId(AlarmContentProvider.INSTANCES_URI, instanceId),
                AlarmContentProvider.instanceColumns, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new AlarmRecord(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** The instances matching the selection, in the given order. */
    public static List<AlarmRecord> query(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder) {
        List<AlarmRecord> result = new ArrayList<>();
        Cursor cursor = cr.query(AlarmContentProvider.INSTANCES_URI, AlarmContentProvider.instanceColumns,
                selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                result.add(new AlarmRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The instances matching the selection. */
    public static List<AlarmRecord> getAlarms(ContentResolver cr, String selection, String... selectionArgs) {
        return query(cr, selection, selectionArgs, null);
    }
}
