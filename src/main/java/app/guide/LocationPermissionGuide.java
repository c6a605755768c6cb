/*
 * Decides whether to ask for background location access and, when launched, shows a permission
 * dialog that explains why. isNeeded is a static gate over the platform level, the granted
 * permission, a stored show flag, the time since it was last shown, and whether wallpaper or
 * widgets exist with a geo location selected. launch stores the current time, so later isNeeded
 * calls enforce the wait. The dialog's next state change is observed once; it stores the reminder
 * checkbox and dismisses the guide.
 */
package app.guide;

import android.app.Activity;
import android.os.Build;

import app.core.HostController;
import app.core.LocationPermissionDialog;
import app.datetime.TimeUtils;
import app.i18n.Localization;
import app.settings2.GeneralOptions;

import rs.lib.mp.event.EventListener;

import androidx.core.content.ContextCompat;

public class LocationPermissionGuide extends GuideBase {
    private LocationPermissionDialog locationDialog;

    /**
     * Copies reminderChecked into the show flag before dropping the dialog reference. A cleared
     * reminder makes every later isNeeded call return false.
     */
    private EventListener dialogListener = new EventListener() {
        public void onEvent(Object e) {
            GeneralOptions.backgroundLocationGuide.setShow(locationDialog.reminderChecked);
            locationDialog = null;
            if (completed) return;
            dismiss();
        }
    };

    public LocationPermissionGuide(GuideController owner) {
        super(owner);
    }

    public static boolean isNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT < 29) return false;

        // A result of 0 is PERMISSION_GRANTED. In that case the stored timestamp is reset, so a
        // later revocation does not wait on an old showing.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            GeneralOptions.backgroundLocationGuide.setTimestamp(0);
            return false;
        }

        if (!GeneralOptions.backgroundLocationGuide.isShow()) return false;

        long now = TimeUtils.now();
        long lastShown = GeneralOptions.backgroundLocationGuide.getTimestamp();
        // An undefined timestamp always passes. Otherwise, for example, a gap of 100000000 is
        // below 172800000, so the method returns false.
        if (!TimeUtils.isUndefined(lastShown) && now - lastShown < 172800000) return false;
        boolean hasWallpaper = HostController.getInstance().isWallpaperInstalled();
        boolean hasWidgets = HostController.getInstance().getWidgetController().findFirstWidget() != null;
        boolean locationIsSelected = HostController.getInstance().getLocationController().getLocationManager().isGeoLocationSelected();
        // Both conditions are required: a geo location is selected, and at least one wallpaper or
        // widget exists.
        if (!locationIsSelected) return false;
        if (!(hasWallpaper || hasWidgets)) return false;
        return true;
    }

    @Override
    protected void launch() {
        locationDialog = new LocationPermissionDialog(host.getFragment().getPermissionManager(), 2);
        boolean hasWallpaper = HostController.getInstance().isWallpaperInstalled();
        boolean hasWidgets = HostController.getInstance().getWidgetController().findFirstWidget() != null;

        String prefix;
        // Widgets take precedence over wallpaper for the message. If neither exists, launch
        // throws, so it relies on the same state that isNeeded checked.
        if (hasWidgets) {
            prefix = Localization.translate("YoWindow widgets are not able to display your current location.");
        }
        else if (hasWallpaper) {
            prefix = Localization.translate("YoWindow Wallpaper is not able to display your current location.");
        }
        else {
            throw new IllegalStateException("no wallpaper or widgets found");

        }
        locationDialog.setPrefix(prefix);
        locationDialog.setShowReminder(true);
        locationDialog.stateChanged.addOnce(dialogListener);
        locationDialog.requestBackgroundLocation();

        long now = TimeUtils.now();
        // The time is stamped after the request starts, so the next isNeeded call measures its
        // wait from this launch.
        GeneralOptions.backgroundLocationGuide.setTimestamp(now);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (!completed) return;
        if (locationDialog == null) return;
        locationDialog.onDetach();
        locationDialog = null;
    }
}
