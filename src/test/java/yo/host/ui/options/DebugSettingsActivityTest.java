/*
 * Checks that the FPS counter switch in the debug settings fragment first shows
 * DebugSettings.isFpsCounterOn(). One click on it must then leave the opposite value stored once
 * the hosting activity pauses. An Options store backed by a file in a temporary folder is created,
 * marked loaded and opened for modifications before the fragment is shown. This means the run does
 * not depend on values stored by earlier runs.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import core.AppContext;
import yo.lib.model.repository.Options;

import app.settings2.DebugSettings;

/**
 * Debug settings: the FPS switch shows the stored value and a flip is stored when the screen is
 * left. The screen's fragment is shown in a plain activity, which counts as a ready host.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flippingFpsSwitchIsStoredOnLeave() {
        // The guard keeps AppContext from being initialized a second time when an earlier test in
        // the same process already did it.
        if (!AppContext.isInitialized()) AppContext.init(RuntimeEnvironment.getApplication());
        // Each run gets a new temporary folder, so the options file starts absent.
        Options options = Options.instantiate(tmp.getRoot().getPath() + "/options.json");
        options.setLoaded(true);
        options.enableModifications();
        boolean before = DebugSettings.isFpsCounterOn();

        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        DebugSettingsActivity.DebugSettingsFragment fragment = new DebugSettingsActivity.DebugSettingsFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Lets the committed fragment finish any posted work so its preferences are in place
        // before findPreference.
        shadowOf(Looper.getMainLooper()).idle();

        SwitchPreferenceCompat fps = fragment.findPreference("fps_counter");
        assertNotNull(fps);
        assertEquals(before, fps.isChecked());
        fps.performClick();
        // Pausing the plain activity is how the screen is left; the stored value is read only
        // after it.
        controller.pause();

        assertEquals(!before, DebugSettings.isFpsCounterOn());
    }
}
