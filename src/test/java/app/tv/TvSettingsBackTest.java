/*
 * Drives TV settings with real Back key events. click fires a step's action by id, back sends a
 * Back key down and up, and both flush fragment transactions and idle the looper so current
 * returns the step now on top. The BackStackActivity shadow makes Back pop the guided-step back
 * stack instead of finishing the activity, which is what lets Back move from providers to Weather
 * to the main step. One test picks METAR and checks the stored id. The other reselects the already
 * checked provider, stored as an equal but separate string.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

import app.HostApplication;
import weather.WeatherManager;
import yo.app.start.HostTestSupport;
import yo.tv.settings.TvSettingsActivity;

/**
 * TV settings, opened as the TV home opens them: a current-weather provider picked in its step is
 * saved when Back leaves the step, and each Back goes one guided step back (a sub-step to its
 * parent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "television", shadows = TvSettingsBackTest.BackStackActivity.class)
public class TvSettingsBackTest {
    /**
     * Robolectric's activity finishes on Back; an activity on a device first pops its fragment back
     * stack (the guided steps), as Activity.onBackPressed does.
     */
    @Implements(Activity.class)
    public static class BackStackActivity extends ShadowActivity {
        /**
         * The Activity this shadow belongs to, injected by Robolectric so its real method can be
         * reached.
         */
        @RealObject
        private Activity realActivity;

        /**
         * Replaces ShadowActivity's onBackPressed, which finishes the activity, with a call to the
         * framework's own method, which pops the fragment back stack first.
         */
        @Implementation
        @Override
        protected void onBackPressed() {
            reflector(ActivityReflector.class, realActivity).onBackPressed();
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onBackPressed();
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void savedProviderStepsBackOneStep() throws Exception {
        HostTestSupport.waitForHost();
        TvSettingsActivity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        idle();
        click(activity, 5); // Weather
        click(activity, 1); // Current weather
        ProviderSelectionFragment providers = (ProviderSelectionFragment) current(activity);
        // The action at index 1 is clicked next, so this check pins the list order to METAR in
        // that slot.
        assertEquals("METAR", providers.getActions().get(1).getTitle().toString());
        providers.onGuidedActionClicked(providers.getActions().get(1));

        back(activity);
        // The stored id is the lowercase metar, not the action title METAR.
        assertEquals("metar", WeatherManager.getSelectedProviderId("current"));
        assertTrue(current(activity) instanceof WeatherFragment);
        back(activity);
        assertTrue(current(activity) instanceof MainSettingsFragment);
        // The main step is the bottom of the stack, so two Backs leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reselectedProviderStepsBackWithoutAsking() throws Exception {
        HostTestSupport.waitForHost();
        // The stored id is an equal string, not the provider list's own, as one read back from the
        // options file is.
        WeatherManager.setProviderId("current", new String("foreca"));
        TvSettingsActivity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        idle();
        click(activity, 5); // Weather
        click(activity, 1); // Current weather
        ProviderSelectionFragment providers = (ProviderSelectionFragment) current(activity);
        // Only the checked action is clicked, which is the stored foreca, so the step reselects
        // the current provider.
        for (GuidedAction action : providers.getActions()) {
            if (action.isChecked()) providers.onGuidedActionClicked(action);
        }

        // A single Back must land on Weather and keep foreca stored, even though the stored string
        // is not the list's own instance.
        back(activity);
        assertTrue(current(activity) instanceof WeatherFragment);
        assertEquals("foreca", WeatherManager.getSelectedProviderId("current"));
    }

    /**
     * Ten rounds of 50 ms looper time and 10 ms sleep let posted and background work settle, about
     * 500 ms of looper time in all.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static GuidedStepFragment current(Activity activity) {
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    /**
     * Unlike the click helper in TvProviderSelectionTest, this returns nothing; callers read the
     * new step through current.
     */
    static void click(Activity activity, long id) throws InterruptedException {
        GuidedStepFragment step = current(activity);
        for (GuidedAction action : step.getActions()) {
            if (action.getId() == id) step.onGuidedActionClicked(action);
        }
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }

    /**
     * Sends both the key down and the key up through dispatchKeyEvent, as a real key press
     * arrives; the up event is what reaches the shadowed onBackPressed.
     */
    static void back(Activity activity) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }
}
