package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.core.HostController;
import app.datetime.TimeUtils;

/** Open by link, file or notification: MainActivity selects the intent's location and takes its date and time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LaunchIntentTest {
    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void opensTheLocationAtTheTimeOfTheExtras() throws Exception {
        Intent intent = MainIntents.createLocationIntent(RuntimeEnvironment.getApplication(),
                "gn:2988507", "2026-07-01", "2026-07-01T15:30");
        MainFragment fragment = MainScreen.start(intent);
        LaunchIntentParser launch = fragment.getRootController().launchParams;
        assertFalse(launch.isHomeLaunch());
        assertEquals(TimeUtils.parseDate("2026-07-01"), launch.getDate());
        assertEquals(TimeUtils.parseTime("2026-07-01T15:30"), launch.getTime());
        assertEquals("gn:2988507", HostController.getInstance().getModel().getLocationManager().getSelectedId());
    }

    @Test
    public void notificationOfHomeIsAHomeLaunchAndAFileIsContent() throws Exception {
        yo.app.start.HostTestSupport.waitForHost();
        String homeId = HostController.getInstance().getModel().getLocationManager().resolveHomeId();
        Intent tap = MainIntents.createMainIntent(RuntimeEnvironment.getApplication())
                .putExtra("locationId", homeId).addCategory("rain_notification");
        LaunchIntentParser parser = new LaunchIntentParser();
        parser.parseIntent(tap);
        assertEquals("#home", parser.getLocationId());
        assertTrue(parser.isHomeLaunch());

        parser = new LaunchIntentParser();
        parser.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.yla")));
        assertNotNull(parser.getContentUri());
        assertFalse(parser.isHomeLaunch());
    }
}
