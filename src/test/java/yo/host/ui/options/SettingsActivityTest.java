/*
 * Tests the root settings fragment inside SettingsActivity once the host has loaded. One test
 * expects the free edition to hide the subscriptions row and to show "Get Full Version". A click
 * on that row must finish the activity with result code 1. The other test flips the parallax
 * switch and expects GeneralOptions to hold the new value after the activity pauses. Both tests
 * get the fragment through fragment().
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.settings2.GeneralOptions;
import yo.app.start.HostTestSupport;

/**
 * Root settings (job 14): the screen shows its rows once the host is loaded; the free edition the
 * program starts as gets "Get Full Version", which returns its result, and no subscriptions row;
 * flipping parallax is stored when the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    /**
     * Idles the main looper first so fragment work posted during setup has run, then takes the
     * fragment placed in the content container.
     */
    private static SettingsActivity.SettingsFragment fragment(ActivityController<SettingsActivity> c) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsActivity.SettingsFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void getFullVersionReturnsItsResult() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity.SettingsFragment f = fragment(c);
        assertFalse(f.findPreference("subscriptions").isVisible());
        Preference full = f.findPreference("get_full_version");
        assertTrue(full.isVisible());
        assertEquals("Get Full Version", full.getTitle().toString());
        full.performClick();
        assertTrue(c.get().isFinishing());
        // Result code 1 is the value of Activity.RESULT_FIRST_USER, so the row reports a result of
        // its own, neither RESULT_OK (-1) nor RESULT_CANCELED (0).
        assertEquals(1, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void parallaxRowIsStoredOnPause() throws Exception {
        HostTestSupport.waitForHost();
        boolean before = GeneralOptions.isParallaxEnabled();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity.SettingsFragment f = fragment(c);
        SwitchPreferenceCompat parallax = f.findPreference("parallax_effect");
        // The switch must show the stored value before the click, so the later assertion compares
        // against a known starting point.
        assertEquals(before, parallax.isChecked());
        parallax.performClick();
        c.pause();
        assertEquals(!before, GeneralOptions.isParallaxEnabled());
    }
}
