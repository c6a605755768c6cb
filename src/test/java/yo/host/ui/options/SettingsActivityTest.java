package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.config.AppRegistry;
import app.config.TrialState;
import app.settings2.GeneralOptions;
import yo.app.start.HostTestSupport;

/**
 * Root settings (job 14): the screen shows its rows once the host is loaded; the upgrade and
 * subscriptions rows follow the licence; flipping parallax is stored when the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void parallaxRowIsStoredOnPause() throws Exception {
        HostTestSupport.waitForHost();
        boolean before = GeneralOptions.isParallaxEnabled();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment)
                c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        TrialState trial = AppRegistry.INSTANCE.getTrialState();
        // "Get Full Version" only for a user without the full edition; subscriptions only with it.
        assertEquals(trial.isFree() && !trial.isFullVersion(), f.findPreference("get_full_version").isVisible());
        assertEquals(trial.isFullVersion(), f.findPreference("subscriptions").isVisible());
        SwitchPreferenceCompat parallax = f.findPreference("parallax_effect");
        assertEquals(before, parallax.isChecked());
        parallax.performClick();
        c.pause();
        assertEquals(!before, GeneralOptions.isParallaxEnabled());
    }
}
