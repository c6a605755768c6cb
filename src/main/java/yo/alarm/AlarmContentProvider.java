/*
 * Routes content URIs for alarms, alarm instances and ringtones to AlarmContentHelper and hands
 * back its cursors, ids and counts. Every URI first goes through the static UriMatcher, which maps
 * it to one of five codes; any URI that matches none throws IllegalArgumentException. Queries
 * register the request URI for change notification, and inserts, updates and deletes that affect
 * something call notifyChange on the URI they were given, so observers of that URI reload.
 */
package yo.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Locale;

import app.alarm.sound.AlarmContentHelper;
import app.config2.Log2;

/**
 * The alarm clock's provider (authority yo.app.deskclock.provider): alarms and their scheduled
 * instances, kept as JSON records in the options (AlarmStore) and served as cursors.
 * "ringtones" names the app's own nature sounds, used as an alarm's ringtone uri.
 */
public class AlarmContentProvider extends ContentProvider {
    public static final String AUTHORITY = "yo.app.deskclock.provider";
    public static final Uri ALARMS_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
    public static final Uri INSTANCES_URI = Uri.parse("content://" + AUTHORITY + "/instances");
    public static final Uri RINGTONES_URI = Uri.parse("content://" + AUTHORITY + "/ringtones");

    /**
     * Column names of an alarm row; AlarmStateManager reads the same keys from stored alarm
     * records.
     */
    public static final String[] alarmColumns = new String[]{
            "_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use"};

    /**
     * Column names of an instance row; "alarm_id" links an instance to its alarm and "alarm_state"
     * holds an AlarmStateManager state.
     */
    public static final String[] instanceColumns = new String[]{
            "_id", "year", "month", "day", "hour", "minutes", "vibrate", "label", "ringtone", "alarm_id", "alarm_state"};

    /**
     * Match codes returned by the matcher; the switch statements below choose their branch by
     * them.
     */
    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCES_ID = 4;
    private static final int RINGTONES = 5;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // '#' matches only a numeric path segment, so "alarms/12" gives ALARMS_ID while
        // "alarms/abc" matches nothing and is rejected.
        matcher.addURI(AUTHORITY, "alarms", ALARMS);
        matcher.addURI(AUTHORITY, "alarms/#", ALARMS_ID);
        matcher.addURI(AUTHORITY, "instances", INSTANCES);
        matcher.addURI(AUTHORITY, "instances/#", INSTANCES_ID);
        matcher.addURI(AUTHORITY, "ringtones", RINGTONES);
    }

    /**
     * Locale.US keeps numbers in the message in ASCII digits whatever the device language is.
     */
    public static void log(String format, Object... args) {
        Log2.log("AlarmContentProvider", String.format(Locale.US, format, args));
    }

    @Override
    public boolean onCreate() {
        // Nothing is loaded here; returning true reports the provider as ready.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (matcher.match(uri)) {
            // For alarms and single rows the selection, projection and sort order are not used;
            // only the instance list passes its selection on, with arguments bound.
            case ALARMS:
                cursor = AlarmContentHelper.queryAlarms();
                break;
            case ALARMS_ID:
                // parseId reads the last path segment as the id, e.g. 7 from ".../alarms/7".
                cursor = AlarmContentHelper.queryAlarm(ContentUris.parseId(uri));
                break;
            case INSTANCES:
                cursor = AlarmContentHelper.queryAlarmInstances(bindArgs(selection, selectionArgs));
                break;
            case INSTANCES_ID:
                cursor = AlarmContentHelper.queryAlarmInstance(ContentUris.parseId(uri));
                break;
            case RINGTONES:
                // The ringtone list is an empty cursor with only the _id and title columns.
                cursor = new MatrixCursor(new String[]{"_id", "title"});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // getContext() is null before the provider is attached; the cursor then gets no
        // notification URI.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Puts the arguments in place of the selection's '?' marks (the helper reads plain values).
     */
    private static String bindArgs(String selection, String[] selectionArgs) {
        // Without arguments the selection is passed on unchanged, '?' marks included; a null
        // selection stays null.
        if (selection == null || selectionArgs == null) {
            return selection;
        }
        StringBuilder result = new StringBuilder();
        int arg = 0;
        for (int i = 0; i < selection.length(); i++) {
            char c = selection.charAt(i);
            // Marks are filled in order: "alarm_id=? AND alarm_state=?" with ["3", "5"] gives
            // "alarm_id=3 AND alarm_state=5". Marks beyond the last argument stay as they are,
            // extra arguments are dropped, and arguments are inserted without quoting.
            if (c == '?' && arg < selectionArgs.length) {
                result.append(selectionArgs[arg++]);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    public String getType(Uri uri) {
        // Directory types for collection URIs and item types for single-id URIs, under the same
        // subtype names.
        switch (matcher.match(uri)) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARMS_ID:
                return "vnd.android.cursor.item/alarms";
            case INSTANCES:
                return "vnd.android.cursor.dir/instances";
            case INSTANCES_ID:
                return "vnd.android.cursor.item/instances";
            case RINGTONES:
                return "vnd.android.cursor.dir/ringtones";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri base;
        // Only collection URIs accept inserts; the new row's URI is the base constant plus the
        // helper's id, e.g. id 5 gives ".../alarms/5".
        switch (matcher.match(uri)) {
            case ALARMS:
                id = AlarmContentHelper.insertAlarm(values);
                base = ALARMS_URI;
                break;
            case INSTANCES:
                id = AlarmContentHelper.insertAlarmInstance(values);
                base = INSTANCES_URI;
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into URI " + uri);
        }
        // A negative id from the helper means nothing was stored: null is returned and no change
        // is announced.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        // Only single-id URIs accept deletes; the id goes to the helper's getAlarmStatus or
        // getAlarmInstanceStatus, whose return value is reported as the row count, and the
        // selection is not used.
        switch (matcher.match(uri)) {
            case ALARMS_ID:
                count = AlarmContentHelper.getAlarmStatus(ContentUris.parseId(uri));
                break;
            case INSTANCES_ID:
                count = AlarmContentHelper.getAlarmInstanceStatus(ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URI " + uri);
        }
        // Observers are notified only when the count is positive.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Only single-id URIs can be updated; the selection and its arguments are not used.
        switch (matcher.match(uri)) {
            case ALARMS_ID:
                count = AlarmContentHelper.updateAlarm(ContentUris.parseId(uri), values);
                break;
            case INSTANCES_ID:
                count = AlarmContentHelper.updateAlarmInstance(ContentUris.parseId(uri), values);
                break;
            default:
                throw new IllegalArgumentException("Cannot update URI " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * A null observer argument notifies every observer registered for this URI.
     */
    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
