package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.landscape.undo.AntennaButton;
import app.landscape.undo.HudStage;
import app.settings2.GeneralOptions;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;

/**
 * Each start of the main screen after a stop is a session; in the 20th the Fix Weather button
 * shows. (Its own class: the count is kept for the process.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class SessionCountTest {
    @After
    public void stop() throws Exception {
        MainScreen.stop();
        WeatherServer.stop();
    }

    @Test
    public void fixWeatherButtonShowsInTheTwentiethSession() throws Exception {
        WeatherServer.start();
        MainScreen.start(new Intent(Intent.ACTION_MAIN));
        // The user leaves the screen (Home) and comes back, again and again.
        for (long sessions = GeneralOptions.getActivitySessionCount(); sessions < 19; sessions++) {
            MainScreen.activity.pause().stop();
            MainScreen.idle();
            MainScreen.activity.restart().resume();
            MainScreen.idle();
            assertEquals(sessions + 1, GeneralOptions.getActivitySessionCount());
        }
        // Then leaves with Back and starts the app from the launcher.
        MainScreen.activity.pause().stop().destroy();
        MainScreen.activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(20, GeneralOptions.getActivitySessionCount());
        MainFragment fragment = (MainFragment) MainScreen.activity.get().getCurrentFragment();
        MainScreen.ready(fragment);
        AntennaButton button = ((HudStage) fragment.getRootController().getGlHost().screen).getSyviDexButton();
        long end = System.currentTimeMillis() + 10_000;
        while (!MainScreen.call(() -> button.isVisible() && button.getParent() != null) && System.currentTimeMillis() < end) MainScreen.idle();
        assertTrue("Fix Weather shown", MainScreen.call(() -> button.isVisible() && button.getParent() != null));
    }
}
