package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import data.UnitFormatter;

/**
 * Units settings: picking a unit system in the screen's dialog changes how a temperature is
 * formatted once the screen is left. The screen's fragment is shown in a plain activity, which
 * counts as a ready host.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsSettingsActivityTest {

    @Test
    public void choosingUsUnitSystemFormatsTemperatureInFahrenheit() {
        UnitFormatter.setSystem("metric");
        assertEquals("20", UnitFormatter.format("temperature", 20f, false));

        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        UnitsSettingsActivity.UnitsSettingsFragment fragment = new UnitsSettingsActivity.UnitsSettingsFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Preference unitSystem = fragment.findPreference("unit_system");
        assertNotNull(unitSystem);
        unitSystem.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("unit system dialog", dialog);
        // the dialog lists us, metric, uk, finland, russia
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        assertEquals("68", UnitFormatter.format("temperature", 20f, false));
    }
}
