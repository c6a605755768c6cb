/*
 * Shows the alarms stored in the alarm provider as a list built in code. A button adds an alarm
 * through a time picker, an item click changes the time, and a long click opens a menu for the
 * other settings. reload reads every row through AlarmContentHelper into Alarm objects that the
 * adapter draws. Edits change those objects and then go through save, which writes the row, has
 * AlarmStateManager schedule the alarm's next instance and reloads. The ringtone is chosen in a
 * separate picker activity, so the alarm being edited is held in ringtoneAlarmId until the result
 * arrives.
 */
package clock;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.alarm.sound.AlarmContentHelper;
import app.i18n.Localization;
import yo.alarm.AlarmContentProvider;
import yo.alarm.lib.AlarmStateManager;
import yo.host.ui.alarm.RingtonePickerActivity;

/**
 * The list of alarms: add one (time picker), switch alarms on and off, change the time, repeat
 * days, ringtone and vibration, or delete. Every change is stored through the alarm provider's
 * records and the alarm's next ring is scheduled again.
 */
public class AlarmListFragment extends Fragment {
    /** The app's own (nature sounds) ringtone. */
    public static final Uri DEFAULT_RINGTONE_URI = AlarmContentProvider.RINGTONES_URI;

    /**
     * Request code that onActivityResult checks to pick out the ringtone picker's result.
     */
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Static, so one text is shared by all instances. It is read only when the view is built, so a
     * later change shows only after the view is created again.
     */
    private static String headerText;

    /**
     * In-memory copy of the table rows, in cursor order. List positions index into it, and reload
     * replaces its contents.
     */
    private final List<Alarm> alarms = new ArrayList<>();
    private AlarmAdapter adapter;
    private TextView emptyView;
    /**
     * Id of the alarm whose ringtone is being picked; -1 when no pick is pending.
     */
    private long ringtoneAlarmId = -1;

    /** Text shown above the list. */
    public static void setHeaderText(String text) {
        headerText = text;
    }

    /** One row of the alarms table. */
    private static final class Alarm {
        /**
         * Row id. It is left out of toValues, so an insert lets the provider assign it and an
         * update names it separately.
         */
        long id;
        int hour;
        int minutes;
        /**
         * Repeat days as a bit mask, bit 0 Monday through bit 6 Sunday; 0 is shown as Once.
         */
        int daysOfWeek;
        boolean enabled;
        boolean vibrate;
        String label;
        String ringtone;
        boolean deleteAfterUse;

        /**
         * The column names here must match those read back in reload. A null label is stored as an
         * empty string, while a null ringtone is put as null.
         */
        ContentValues toValues() {
            ContentValues values = new ContentValues();
            values.put("hour", hour);
            values.put("minutes", minutes);
            values.put("daysofweek", daysOfWeek);
            values.put("enabled", enabled);
            values.put("vibrate", vibrate);
            values.put("label", label == null ? "" : label);
            values.put("ringtone", ringtone);
            values.put("delete_after_use", deleteAfterUse);
            return values;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, used as padding by both the header and the empty text.
        int padding = dp(16);

        if (headerText != null) {
            TextView header = new TextView(context);
            header.setText(headerText);
            header.setPadding(padding, padding, padding, padding);
            root.addView(header);
        }

        emptyView = new TextView(context);
        emptyView.setText(Localization.translate("No alarms"));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding, padding, padding);
        root.addView(emptyView);

        ListView list = new ListView(context);
        adapter = new AlarmAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> editTime(alarms.get(position)));
        // Returning true consumes the long press, so no item click follows it.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showAlarmMenu(alarms.get(position));
            return true;
        });
        // Height 0 with weight 1 lets the list fill the space left between the views above it and
        // the button below.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button addButton = new Button(context);
        addButton.setText(Localization.translate("Add alarm"));
        addButton.setOnClickListener(v -> addAlarm());
        root.addView(addButton);

        reload();
        return root;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void reload() {
        // Clears the list first so that rows gone from the provider disappear. Every row becomes a
        // new Alarm object.
        alarms.clear();
        Cursor cursor = AlarmContentHelper.queryAlarms();
        try {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm();
                // getColumnIndexOrThrow throws when a column is missing instead of returning -1.
                alarm.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                alarm.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
                alarm.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
                alarm.daysOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow("daysofweek"));
                // Boolean columns are stored as integers, and any non-zero value counts as true.
                alarm.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0;
                alarm.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0;
                alarm.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                alarm.ringtone = cursor.getString(cursor.getColumnIndexOrThrow("ringtone"));
                alarm.deleteAfterUse = cursor.getInt(cursor.getColumnIndexOrThrow("delete_after_use")) != 0;
                alarms.add(alarm);
            }
        } finally {
            // Closed in finally so the cursor is released even when a column lookup throws.
            cursor.close();
        }
        // The null checks skip the view updates when adapter or emptyView is not set yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void save(Alarm alarm) {
        // Writes the row by id and schedules the alarm's next instance with the application
        // context. reload then replaces the edited object with the row as read back.
        AlarmContentHelper.updateAlarm(alarm.id, alarm.toValues());
        AlarmStateManager.scheduleNextInstance(requireContext().getApplicationContext(), alarm.id);
        reload();
    }

    private void addAlarm() {
        // The picker opens at the current hour and minute, in the device's 12- or 24-hour style.
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            Alarm alarm = new Alarm();
            alarm.hour = hour;
            alarm.minutes = minute;
            // A new alarm starts enabled, with no repeat days (daysOfWeek 0, shown as Once), an
            // empty label and the app's default ringtone.
            alarm.enabled = true;
            alarm.label = "";
            alarm.ringtone = DEFAULT_RINGTONE_URI.toString();
            long id = AlarmContentHelper.insertAlarm(alarm.toValues());
            // Only an id of 0 or more is scheduled; the list is reloaded either way.
            if (id >= 0) {
                AlarmStateManager.scheduleNextInstance(requireContext().getApplicationContext(), id);
            }
            reload();
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
    }

    private void editTime(Alarm alarm) {
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            alarm.hour = hour;
            alarm.minutes = minute;
            // Picking a new time also switches a disabled alarm back on before saving.
            alarm.enabled = true;
            save(alarm);
        }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(requireContext())).show();
    }

    private void showAlarmMenu(Alarm alarm) {
        // The menu positions must stay in step with the cases of the switch below: 0 repeat, 1
        // sound, 2 vibrate, 3 delete.
        String[] items = new String[]{
                Localization.translate("Repeat"),
                Localization.translate("Sound"),
                Localization.translate("Vibrate") + (alarm.vibrate ? " ✓" : ""),
                Localization.translate("Delete")};
        new AlertDialog.Builder(requireContext())
                .setTitle(formatTime(alarm))
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            editDays(alarm);
                            break;
                        case 1:
                            pickRingtone(alarm);
                            break;
                        case 2:
                            // Flips vibration and saves. The check mark in the menu text shows the
                            // value as it was when the menu opened.
                            alarm.vibrate = !alarm.vibrate;
                            save(alarm);
                            break;
                        case 3:
                            AlarmStateManager.cancelInstances(requireContext().getApplicationContext(), alarm.id);
                            AlarmContentHelper.getAlarmStatus(alarm.id);
                            reload();
                            break;
                    }
                })
                .show();
    }

    /** Day names Monday first, matching the bits of daysofweek. */
    private static String[] dayNames() {
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        String[] result = new String[7];
        // For i=0 the index is 2, Monday; i=5 gives 7, Saturday; i=6 wraps through the modulo to
        // 1, Sunday. Index 0 of getShortWeekdays is unused, so only indices 1 to 7 are read.
        for (int i = 0; i < 7; i++) {
            // Calendar: SUNDAY = 1 .. SATURDAY = 7; bit 0 is Monday
            result[i] = weekdays[(i + 1) % 7 + 1];
        }
        return result;
    }

    private void editDays(Alarm alarm) {
        // The dialog edits this array and not the alarm, so Cancel leaves the alarm untouched.
        boolean[] checked = new boolean[7];
        for (int i = 0; i < 7; i++) {
            checked[i] = (alarm.daysOfWeek & (1 << i)) != 0;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(Localization.translate("Repeat"))
                .setMultiChoiceItems(dayNames(), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Rebuilds the mask from the boxes: with Monday and Wednesday checked, 1 | 4
                    // gives 5.
                    int days = 0;
                    for (int i = 0; i < 7; i++) {
                        if (checked[i]) {
                            days |= 1 << i;
                        }
                    }
                    alarm.daysOfWeek = days;
                    save(alarm);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickRingtone(Alarm alarm) {
        // Kept in a field because the picker answers later, in onActivityResult, which must know
        // which alarm asked.
        ringtoneAlarmId = alarm.id;
        Intent intent = new Intent(requireContext(), RingtonePickerActivity.class);
        intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Passes the current ringtone as the existing selection, or null when the alarm has none.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone == null ? null : Uri.parse(alarm.ringtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        startActivityForResult(intent, REQUEST_RINGTONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a result without data.
        if (requestCode != REQUEST_RINGTONE || resultCode != android.app.Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Finds the alarm by the remembered id. If the alarm is no longer in the list, nothing is
        // saved.
        for (Alarm alarm : alarms) {
            if (alarm.id == ringtoneAlarmId) {
                alarm.ringtone = uri == null ? null : uri.toString();
                save(alarm);
                break;
            }
        }
        ringtoneAlarmId = -1;
    }

    private String formatTime(Alarm alarm) {
        // Uses today's date only as a carrier for the alarm's hour and minute, formatted in the
        // user's 12- or 24-hour style.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, alarm.hour);
        time.set(Calendar.MINUTE, alarm.minutes);
        return DateFormat.getTimeFormat(requireContext()).format(time.getTime());
    }

    private static String formatDays(int days) {
        if (days == 0) {
            return Localization.translate("Once");
        }
        // 0x7f has all seven day bits set (1+2+...+64 = 127), so it reads Every day. Other masks
        // list the chosen days Monday first; for example, 5 gives Monday, Wednesday.
        if (days == 0x7f) {
            return Localization.translate("Every day");
        }
        String[] names = dayNames();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((days & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(names[i]);
            }
        }
        return text.toString();
    }

    private final class AlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads straight from alarms, so the notifyDataSetChanged call in reload is what
            // refreshes the list after each change.
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            return alarms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return alarms.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Alarm alarm = alarms.get(position);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(16);
            row.setPadding(padding, padding / 2, padding, padding / 2);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView timeView = new TextView(context);
            timeView.setTextSize(32);
            timeView.setText(formatTime(alarm));
            texts.addView(timeView);
            TextView daysView = new TextView(context);
            // A non-empty label is put before the days with a dot separator, as in Work · Monday,
            // Wednesday.
            String label = alarm.label == null || alarm.label.isEmpty() ? "" : alarm.label + " · ";
            daysView.setText(label + formatDays(alarm.daysOfWeek));
            texts.addView(daysView);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Switch enabledSwitch = new Switch(context);
            enabledSwitch.setChecked(alarm.enabled);
            // Not focusable, so the switch does not take focus from the row and row clicks still
            // reach the list.
            enabledSwitch.setFocusable(false);
            // The listener is attached after setChecked, so filling in the row does not save. The
            // equality check also skips a save when the state has not changed.
            enabledSwitch.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
                if (alarm.enabled != isChecked) {
                    alarm.enabled = isChecked;
                    save(alarm);
                }
            });
            row.addView(enabledSwitch);
            return row;
        }
    }
}
