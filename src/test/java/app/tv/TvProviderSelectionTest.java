/*
 * Walks the TV settings guided steps by action id and picks met.no among the current-weather
 * providers. It then backs out to the Weather step and checks both that step's description and
 * options.json. click fires every action with the given id on the current GuidedStepFragment,
 * flushes fragment transactions and the looper, and returns the step now on top, so each call sees
 * the result of the one before. A local WeatherServer runs for the class, and the host is reset
 * after each test.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.HostApplication;
import weatherserver.WeatherServer;
import yo.app.start.HostTestSupport;
import yo.tv.settings.TvSettingsActivity;

/**
 * TV settings (job 37): Weather, then Current weather; the provider picked there is stored in the
 * options file when the step is left, and the Weather step shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TvProviderSelectionTest {
    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    /**
     * An id that matches no action clicks nothing and returns the same step again.
     */
    private static GuidedStepFragment click(TvSettingsActivity activity, long actionId) {
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        for (GuidedAction a : step.getActions()) {
            if (a.getId() == actionId) step.onGuidedActionClicked(a);
        }
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    @Test
    public void pickedCurrentProviderIsStoredAndShown() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class);
        // The Leanback guided-step theme is set on the activity before setup(), so the activity is
        // created with it.
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        TvSettingsActivity activity = controller.get();

        // Id 5 on the main step opens Weather, and id 1 there opens the current-weather provider
        // step.
        click(activity, 5);
        GuidedStepFragment providers = click(activity, 1);
        assertTrue(providers instanceof ProviderSelectionFragment);
        // If no action is titled met.no, yrno stays -1, the click finds nothing, and the later
        // checks fail.
        long yrno = -1;
        for (GuidedAction a : providers.getActions()) {
            if ("met.no".contentEquals(a.getTitle())) yrno = a.getId();
        }
        click(activity, yrno);
        activity.onBackPressed();
        // Robolectric's Activity finishes on back where the framework pops the fragment back stack.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();

        GuidedStepFragment weather = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        assertTrue(weather instanceof WeatherFragment);
        // Action 1 of the Weather step shows the provider's title, met.no, while the options file
        // stores its id, yrno.
        assertEquals("met.no", weather.findActionById(1).getDescription().toString());
        // The options file is written asynchronously. The loop re-reads it each round for up to 10
        // seconds, and the last text read becomes the failure message.
        long end = System.currentTimeMillis() + 10_000;
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        String text = "";
        while (System.currentTimeMillis() < end && !text.contains("\"currentProviderId\":\"yrno\"")) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            text = options.exists() ? new String(Files.readAllBytes(options.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("\"currentProviderId\":\"yrno\""));
    }
}
