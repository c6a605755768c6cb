/*
 * Bridges content-provider style requests to AlarmStore, which keeps alarms and alarm instances as
 * JSON records. Queries fetch records and turn each into a row through readValues. Each row
 * follows AlarmContentProvider.alarmColumns or instanceColumns, and the rows are returned in a
 * MatrixCursor. Inserts and updates go the other way: putValues fills a record, which is then
 * handed back to the store. JSON failures are printed and do not propagate: a query returns an
 * empty or partly filled cursor, an insert returns -1 and an update returns 0.
 */
package app.alarm.sound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import app.settings2.AlarmStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.alarm.AlarmContentProvider;

public class AlarmContentHelper {
    /**
     * Deletes the alarm from AlarmStore and passes on the store's int result.
     */
    public static int getAlarmStatus(long id) {
        return AlarmStore.removeAlarm(id);
    }


    /**
     * Same as getAlarmStatus, but for alarm instances: removes the instance and returns the
     * store's result.
     */
    public static int getAlarmInstanceStatus(long id) {
        return AlarmStore.removeAlarmInstance(id);
    }

    /**
     * Copies only the projected keys; booleans are stored as 1 or 0 because cursor rows have no
     * boolean type. Keys absent from values are skipped, so the record keeps its existing entries
     * for them.
     */
    private static JSONObject putValues(JSONObject obj, ContentValues values, String[] projection) throws JSONException {
        for (String key : projection) {
            if (!values.containsKey(key)) {
                continue;
            }
            if (values.get(key) instanceof Boolean) {
                obj.put(key, values.getAsBoolean(key) ? 1 : 0);
            } else {
                obj.put(key, values.get(key));
            }
        }

        return obj;
    }


    /**
     * Fills values in projection order, so values[i] belongs to column projection[i]. A null
     * ringtone becomes a Java null rather than JSONObject.NULL, and a non-null ringtone is read as
     * a string. Every other column goes through get, which throws JSONException when the record
     * lacks that key; that aborts the row.
     */
    private static void readValues(Object[] values, JSONObject record, String[] projection) throws JSONException {
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equalsIgnoreCase("ringtone")) {
                if (record.isNull("ringtone")) {
                    values[i] = null;
                } else {
                    values[i] = record.getString("ringtone");
                }
            } else {
                values[i] = record.get(projection[i]);
            }
        }
    }

    /**
     * Returns a cursor with at most one row. An unknown id or a JSON error yields a cursor that
     * has the column names and no rows.
     */
    public static Cursor queryAlarm(long alarmId) {
        AlarmContentProvider.log("getAlarm: alarmId=%d", alarmId);

        MatrixCursor result = new MatrixCursor(AlarmContentProvider.alarmColumns);

        try {
            addAlarmRow(result, alarmId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void addAlarmRow(MatrixCursor result, long alarmId) throws JSONException {
        JSONObject record = AlarmStore.getAlarm(alarmId);
        if (record == null) {
            AlarmContentProvider.log("getAlarms: NO such alarm found");
            return;
        }

        Object[] row = new Object[AlarmContentProvider.alarmColumns.length];
        readValues(row, record, AlarmContentProvider.alarmColumns);
        result.addRow(row);
    }

    public static Cursor queryAlarmInstance(long alarmInstanceId) {
        AlarmContentProvider.log("getAlarmInstance: instanceId=%d", alarmInstanceId);

        MatrixCursor result = new MatrixCursor(AlarmContentProvider.instanceColumns);
        try {
            addAlarmInstanceRow(result, alarmInstanceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Appends one row for the instance to result, or nothing when the store has no such instance.
     */
    public static void addAlarmInstanceRow(MatrixCursor result, long alarmInstanceId) throws JSONException {
        JSONObject instanceRecord = AlarmStore.getAlarmInstance(alarmInstanceId);
        if (instanceRecord == null) {
            AlarmContentProvider.log("getAlarmInstance: NO such alarm instance found");
            return;
        }

        Object[] row = new Object[AlarmContentProvider.instanceColumns.length];
        readValues(row, instanceRecord, AlarmContentProvider.instanceColumns);
        result.addRow(row);
    }

    /**
     * Filters the store's instances with matchesSelection, so an empty or null selection returns
     * every instance. A JSON error stops the scan and keeps the rows added so far.
     */
    public static Cursor queryAlarmInstances(String selection) {
        MatrixCursor result = new MatrixCursor(AlarmContentProvider.instanceColumns);
        try {
            addMatchingInstances(result, selection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void addMatchingInstances(MatrixCursor result, String selection) throws JSONException {
        JSONArray instances = AlarmStore.getAlarmInstances(false);
        if (instances == null) return;

        for (int i = 0; i < instances.length(); i++) {
            JSONObject rec = instances.getJSONObject(i);

            if (!matchesSelection(rec, selection)) {
                continue;
            }

            Object[] row = new Object[AlarmContentProvider.instanceColumns.length];

            readValues(row, rec, AlarmContentProvider.instanceColumns);

            result.addRow(row);
        }
    }

    public static Cursor queryAlarms() {
        MatrixCursor cursor = new MatrixCursor(AlarmContentProvider.alarmColumns);
        try {
            addAllAlarms(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    private static void addAllAlarms(MatrixCursor result) throws JSONException {
        JSONArray alarms = AlarmStore.getAlarms(false);

        // A null array is logged as count 0 and leaves the cursor empty.
        AlarmContentProvider.log("getAlarms: record count=%d", alarms == null ? 0 : alarms.length());

        if (alarms == null) {
            return;
        }

        for (int i = 0; i < alarms.length(); i++) {
            JSONObject rec = alarms.getJSONObject(i);

            Object[] row = new Object[AlarmContentProvider.alarmColumns.length];

            readValues(row, rec, AlarmContentProvider.alarmColumns);

            result.addRow(row);
        }
    }

    /**
     * Builds a new record from the projected values, then sets _id from the store's next id, which
     * overwrites any _id given in values. Returns -1 when building fails, otherwise whatever
     * AlarmStore.addAlarm returns.
     */
    public static long insertAlarm(ContentValues values) {
        JSONObject alarmRecord = new JSONObject();
        try {
            putValues(alarmRecord, values, AlarmContentProvider.alarmColumns);
            alarmRecord.put("_id", AlarmStore.getNextAlarmId());
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        return AlarmStore.addAlarm(alarmRecord);
    }

    /**
     * Same flow as insertAlarm, using the instance columns and the instance id sequence.
     */
    public static long insertAlarmInstance(ContentValues values) {
        JSONObject alarmInstanceRecord = new JSONObject();
        try {
            putValues(alarmInstanceRecord, values, AlarmContentProvider.instanceColumns);
            alarmInstanceRecord.put("_id", AlarmStore.getNextAlarmInstanceId());
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        return AlarmStore.addAlarmInstance(alarmInstanceRecord);
    }

    /**
     * Understands two clause forms, alarm_id equality and alarm_state less-than, and treats them
     * as alternatives: a record matches when either clause present holds. The index the parser
     * reports for a clause picks its operand from the selection split on the same operator. For
     * example, with an alarm_state clause whose operand is 5, a record whose alarm_state is 3
     * matches and one with 5 does not. A record lacking the tested key just fails that clause. A
     * non-numeric operand makes parseLong or parseInt throw NumberFormatException, which is not
     * caught here.
     */
    private static boolean matchesSelection(JSONObject values, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return true;
        }

        int alarmIdClause = SelectionParser.indexOf(selection, "alarm_id", "=");
        if (!(alarmIdClause == -1)) {
            long alarmId = Long.parseLong(SelectionParser.split(selection, "=").get(alarmIdClause));

            try {
                if (values.getLong("alarm_id") == alarmId) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int alarmStateClause = SelectionParser.indexOf(selection, "alarm_state", "<");
        if (!(alarmStateClause == -1)) {
            int state = Integer.parseInt(SelectionParser.split(selection, "<").get(alarmStateClause));

            try {
                if (values.getInt("alarm_state") < state) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached when no recognised clause is present or none holds.
        return false;
    }

    /**
     * Merges values into the stored record, so columns absent from values keep their old entries.
     * It then rewrites _id with alarmId, so values cannot move the record. Returns 0 when the
     * alarm is missing or the merge fails, otherwise AlarmStore.updateAlarm's result.
     */
    public static int updateAlarm(long alarmId, ContentValues values) {
        JSONObject json = AlarmStore.getAlarm(alarmId);
        if (json == null) {
            AlarmContentProvider.log("updateAlarm: NO such alarm found");
            return 0;
        }

        try {
            putValues(json, values, AlarmContentProvider.alarmColumns);
            json.put("_id", alarmId);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }

        return AlarmStore.updateAlarm(alarmId, json);
    }

    /**
     * Instance counterpart of updateAlarm, with the same 0 results and the same _id rule.
     */
    public static int updateAlarmInstance(long alarmInstanceId, ContentValues values) {
        JSONObject json = AlarmStore.getAlarmInstance(alarmInstanceId);
        if (json == null) {
            AlarmContentProvider.log("updateAlarmInstance: NO such instance found");
            return 0;
        }

        try {
            putValues(json, values, AlarmContentProvider.instanceColumns);
            json.put("_id", alarmInstanceId);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }

        return AlarmStore.updateAlarmInstance(alarmInstanceId, json);
    }
}
