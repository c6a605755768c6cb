/*
 * Prompts the user, on Android 10 (Q) and later, to turn on this app's notifications when alarms
 * exist but app notifications or the "alarms" channel are off. shouldShowAlarmGuide makes that
 * decision and uses the timestamp in GeneralOptions.alarmNotificationGuide to repeat the prompt
 * only after a new day or 24 hours. launch saves the current time first, then showDialog builds
 * the dialog through createAlarmDialog and attaches a dismiss listener, so closing the dialog ends
 * the guide.
 */
package app.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.datetime.TimeUtils;

import app.alarm.model.AlarmRecord;
import app.alarms.DeviceUtils;

import app.i18n.Localization;

import app.settings2.GeneralOptions;

import yo.app.R;

public class AlarmClockGuide extends TimedGuide {
    public AlarmClockGuide(GuideController guideController) {
        super(guideController);
    }

    /**
     * Returns an unshown builder, so callers such as showDialog can still add listeners before
     * create(). With allowSkip the Skip button only closes the dialog; the positive button opens
     * the app's notification settings through DeviceUtils.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static AlertDialog.Builder createAlarmDialog(Activity activity, boolean allowSkip) {
        String title = Localization.translate("Alarm Clock");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = Localization.translate("Alarm Clock is not able to ring.")
                + " "
                + Localization.translate("Please, enable \"Alarm Clock\" notification");
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
        builder.setCancelable(true);
        if (allowSkip) {
            builder.setNegativeButton(
                    Localization.translate("Skip"),
                    AlarmClockGuide::doNothing);
        }
        String settingLabel = Localization.getSettingsLabel();
        builder.setPositiveButton(
                Localization.format("Open {0}", settingLabel),
                (dialog, which) -> openAlarmSettings(activity, dialog, which));
        return builder;
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    private static void openAlarmSettings(Activity activity, DialogInterface dialog, int which) {
        DeviceUtils.openAppNotificationSettings(activity);
    }

    /**
     * showDialog registers this as the dismiss listener, so every way the dialog closes ends the
     * guide: Skip, the settings button, back, or an outside tap, since the dialog is cancelable.
     */
    private void onDismissed(DialogInterface dialog) {
        dismiss();
    }

    public static boolean shouldShowAlarmGuide(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        // With no stored alarms there is nothing that could fail to ring, so no prompt is shown.
        if (AlarmRecord.query(context.getContentResolver(), null, null, null).size() == 0) {
            return false;
        }

        boolean enabled = DeviceUtils.areNotificationsEnabled(context);
        boolean channelEnabled = DeviceUtils.isNotificationChannelEnabled(context, "alarms");
        // Both switches are on, so the stored timestamp is reset to 0. If notifications are later
        // turned off, the next check then sees a timestamp far in the past and passes at once.
        if (enabled && channelEnabled) {
            GeneralOptions.alarmNotificationGuide.setTimestamp(0L);
            return false;
        }

        long now = TimeUtils.now();
        long timestamp = GeneralOptions.alarmNotificationGuide.getTimestamp();
        // Shows the prompt again when the last one falls on an earlier day or at least 86,400,000
        // ms (24 hours) ago. For example, 90,000,000 ms elapsed passes even on the same day.
        return TimeUtils.isNewDay(timestamp) ||
                (now - timestamp) >= 86400000L;
    }

    private void showDialog() {
        AlertDialog.Builder builder = createAlarmDialog(host.getHost().getActivity(), true);
        builder.setOnDismissListener(this::onDismissed);

        builder.create().show();
    }

    @Override
    protected void launch() {
        // The timestamp is stored before the dialog is shown, so the wait starts even if the
        // dialog is closed at once.
        long now = TimeUtils.now();
        GeneralOptions.alarmNotificationGuide.setTimestamp(now);
        showDialog();
    }
}
