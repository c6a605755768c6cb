/*
 * Robolectric test that the advanced settings screen stores a flip of its "Tomorrow visible" row
 * in DebugSettings when the activity pauses. It waits for the host to load and reads the current
 * value. It then builds AdvancedActivity, finds the row by its title text and clicks the title's
 * grandparent. After the pause it expects the opposite value.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.settings2.DebugSettings;
import yo.app.start.HostTestSupport;

/** Advanced settings (job 20): the "Tomorrow visible" row, tapped by its title, is stored when the screen pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AdvancedActivityTest {
    @After
    public void resetHost() throws Exception {
        // Runs after each test so the next test's application gets a new host instead of this one.
        HostTestSupport.resetHost();
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose characters equal
     * text exactly, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tomorrowVisibleRowIsStoredOnPause() throws Exception {
        HostTestSupport.waitForHost();
        boolean before = DebugSettings.isTomorrowVisible();
        ActivityController<AdvancedActivity> c = Robolectric.buildActivity(AdvancedActivity.class).setup();
        // Runs the work posted to the main thread during setup, so any rows added that way exist
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        View title = findText(c.get().getWindow().getDecorView(), "Tomorrow visible");
        assertNotNull("row titled", title);
        ((View) title.getParent().getParent()).performClick();
        // The value is only expected to be stored on pause, so the assertion must come after this
        // call.
        c.pause();
        assertEquals(!before, DebugSettings.isTomorrowVisible());
    }
}
