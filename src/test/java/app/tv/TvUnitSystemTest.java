package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.HostApplication;
import data.UnitFormatter;
import yo.tv.settings.TvSettingsActivity;

/**
 * TV settings: the unit system picked on the unit system step is stored when the step closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TvUnitSystemTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void pickedUnitSystemIsStored() throws Exception {
        yo.app.start.HostTestSupport.waitForHost();
        UnitFormatter.save("metric");

        ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class);
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        TvSettingsActivity activity = controller.get();

        UnitSystemFragment step = new UnitSystemFragment();
        GuidedStepFragment.add(activity.getFragmentManager(), step);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows follow UNIT_SYSTEMS: "us" is the first one.
        assertTrue("current system checked", step.getActions().get(1).isChecked());
        step.onGuidedActionClicked(step.getActions().get(0));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("us", UnitFormatter.getCurrent().getId());
    }
}
