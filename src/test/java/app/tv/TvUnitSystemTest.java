/*
 * Walks the TV settings activity, built under Robolectric with the television qualifier, from the
 * main list into Units > Unit system using the click, back, current and idle helpers that
 * TvSettingsBackTest shares. The test picks the first entry there and presses Back twice, checking
 * which fragment is current after each press. It then checks that UnitFormatter and the main
 * list's Units row both show the new system.
 */
package app.tv;

import static app.tv.TvSettingsBackTest.back;
import static app.tv.TvSettingsBackTest.click;
import static app.tv.TvSettingsBackTest.current;
import static app.tv.TvSettingsBackTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import data.UnitFormatter;
import yo.tv.settings.TvSettingsActivity;

/**
 * TV settings > Units > Unit system: the system picked there stays picked when Back leaves the
 * steps, and the settings' Units row reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "television", shadows = TvSettingsBackTest.BackStackActivity.class)
public class TvUnitSystemTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void pickedUnitSystemStaysPicked() throws Exception {
        yo.app.start.HostTestSupport.waitForHost();
        TvSettingsActivity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        idle();
        // Rows are clicked by position: index 2 of the main list, then index 1 of the Units list,
        // so reordering those rows breaks the test.
        click(activity, 2); // Units
        click(activity, 1); // Unit system
        // Metric, at index 1, must be checked before the pick, so choosing index 0 is a real
        // change and not the existing state.
        assertTrue("metric checked", current(activity).getActions().get(1).isChecked());
        click(activity, 0); // US

        // Each Back pops exactly one step, first to UnitsFragment and then to
        // MainSettingsFragment.
        back(activity);
        assertTrue(current(activity) instanceof UnitsFragment);
        back(activity);
        assertTrue(current(activity) instanceof MainSettingsFragment);
        assertEquals("us", UnitFormatter.getCurrent().getId());
        // Action id 2 is the same Units row clicked at the start; its description must begin with
        // "US" once the pick is kept.
        String units = current(activity).findActionById(2).getDescription().toString();
        assertTrue(units, units.startsWith("US"));
    }
}
