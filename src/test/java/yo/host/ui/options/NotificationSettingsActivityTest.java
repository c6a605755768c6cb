package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.HostApplication;
import app.settings2.NotificationOptions;
import yo.app.start.HostTestSupport;

/**
 * Notification settings: the switches are filled from NotificationOptions, a channel blocked in the
 * system shows its alert and greys out its switch, and clicking a switch stores the option; a
 * theme chosen from the theme list is stored. The forecast is marked "Available in Full Version"
 * and is off for the free edition the program starts as.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class NotificationSettingsActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void switchesFollowOptionsAndChannels() throws Exception {
        HostTestSupport.waitForHost();
        NotificationOptions.setRainEnabled(false);
        boolean show = NotificationOptions.isNotificationsEnabled();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("warnings", "Warnings", NotificationManager.IMPORTANCE_NONE));

        ActivityController<NotificationSettingsActivity> c =
                Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationSettingsActivity.NotificationSettingsFragment f = (NotificationSettingsActivity.NotificationSettingsFragment)
                c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        SwitchPreferenceCompat forecast = f.findPreference("show_forecast");
        assertEquals("Available in Full Version", forecast.getSummary().toString());
        assertFalse(forecast.isChecked());

        SwitchPreferenceCompat umbrella = f.findPreference("umbrella");
        assertFalse(umbrella.isChecked());
        // the "warnings" channel is blocked: its alert shows and the umbrella switch is greyed out
        assertTrue(f.findPreference("alert_umbrella").isVisible());
        assertFalse(umbrella.isEnabled());
        assertFalse(f.findPreference("alert_show").isVisible());

        SwitchPreferenceCompat showPref = f.findPreference("show");
        assertEquals(show, showPref.isChecked());
        showPref.performClick();
        assertEquals(!show, NotificationOptions.isNotificationsEnabled());
    }

    @Test
    public void themeChosenFromItsListIsStored() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<NotificationSettingsActivity> c =
                Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationSettingsActivity.NotificationSettingsFragment f = (NotificationSettingsActivity.NotificationSettingsFragment)
                c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference("theme").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Default, Day, Night
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("night", NotificationOptions.getTheme());
    }
}
