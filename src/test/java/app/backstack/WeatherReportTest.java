/*
 * Drives a full weather report through the app under Robolectric. The weather and report servers
 * start once for the class and stay up for all its tests. Each test waits for the host, connects a
 * network, opens the main screen and clicks the HUD's report button. It then polls until the
 * dialog tagged "syvidex" appears, picks the first kind and sends it. Finally it polls the report
 * server until one report arrives or 20 seconds pass; MainScreen.stop after each test tears the
 * screen down.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.landscape.undo.HudStage;
import ugcserver.UgcServer;
import yo.app.start.HostTestSupport;
import yo.app.R;

/**
 * Report the weather: the main screen's antenna opens the report dialog; the weather picked and
 * sent reaches the user weather report server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class WeatherReportTest {
    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
        UgcServer.start();
    }

    /**
     * Stops the servers in the reverse order of servers(), so the report server goes before the
     * weather server.
     */
    @AfterClass
    public static void stopServers() {
        UgcServer.stop();
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void pickedWeatherReachesTheReportServer() throws Exception {
        HostTestSupport.waitForHost();
        // Reports wait for a network with internet.
        HostTestSupport.connectNetwork();
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(RuntimeEnvironment.getApplication()));
        MainScreen.ready(fragment);
        // The button's onClick is invoked by reflection on the HUD stage that the GL host's screen
        // holds, and the call goes through MainScreen.call rather than a view click.
        MainScreen.call(() -> ReflectionHelpers.callInstanceMethod(
                ((HudStage) fragment.getRootController().getGlHost().screen).getSyviDexButton(), "onClick"));
        DialogFragment report = null;
        // Idles the screen at most 25 times and stops as soon as the child fragment with that tag
        // exists, because the dialog may need several rounds to be added.
        for (int i = 0; i < 25 && report == null; i++) {
            MainScreen.idle();
            report = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("syvidex");
        }
        assertNotNull("report dialog", report);
        RecyclerView kinds = report.getDialog().findViewById(R.id.recycler_view);
        // The first kind: rain.
        kinds.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(report.getDialog().findViewById(R.id.button).performClick());

        // Polls against a 20 s wall-clock deadline and idles the screen between reads so the
        // queued report can go out. Exactly one report must arrive, and one of its values must be
        // rain.
        List<Map<String, String>> reports = UgcServer.start().getReports();
        long end = System.currentTimeMillis() + 20_000;
        while (reports.isEmpty() && System.currentTimeMillis() < end) {
            MainScreen.idle();
            reports = UgcServer.start().getReports();
        }
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).containsValue("rain"));
    }
}
