package app.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.alarms.DeviceUtils;
import app.datetime.TimeUtils;
import app.i18n.Localization;
import app.settings2.GeneralOptions;
import app.settings2.NotificationOptions;

/**
 * Tells the user that the app's notifications are blocked in the system while the ongoing
 * notification is switched on, and offers the system settings. Shown at most once
 * a week; "Don't show again" turns it off.
 */
public class NotificationsGuide extends TimedGuide {
    private static final long WEEK_MS = 7 * 24 * 60 * 60 * 1000L;
    static final GeneralOptions.GuideOptions options = new GeneralOptions.GuideOptions("notificationsDisabledGuide");

    public NotificationsGuide(GuideController host) {
        super(host);
    }

    public static boolean shouldShow(Context context) {
        if (context == null) return false;
        if (!NotificationOptions.isNotificationsEnabled()) return false;
        if (DeviceUtils.areNotificationsEnabled(context)) {
            // Reset, so the guide can come back soon if notifications are blocked again.
            options.setTimestamp(0L);
            return false;
        }
        if (!options.isShow()) return false;
        long timestamp = options.getTimestamp();
        return TimeUtils.isUndefined(timestamp) || timestamp == 0 || TimeUtils.now() - timestamp >= WEEK_MS;
    }

    @Override
    protected void launch() {
        options.setTimestamp(TimeUtils.now());
        Activity activity = getHost().getActivity();
        if (activity == null) {
            dismiss();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Localization.translate("Notifications"));
        builder.setMessage(Localization.translate("Notifications are disabled for this app in system settings."));
        builder.setCancelable(true);
        builder.setNegativeButton(Localization.translate("Don't show again"), (dialog, which) -> options.setShow(false));
        builder.setPositiveButton(Localization.format("Open {0}", Localization.getSettingsLabel()),
                (dialog, which) -> DeviceUtils.openAppNotificationSettings(activity));
        builder.setOnDismissListener(this::onDialogDismissed);
        builder.create().show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        if (isActive()) dismiss();
    }
}
