/*
 * Checks that the loaded host starts OngoingNotificationService, and that the notification the
 * service posts comes to show a temperature with no expanded view. A local WeatherServer runs for
 * the whole class, and the host is reset after each test. Robolectric only records the
 * startService call, so the test builds and starts the service itself from the recorded intent. It
 * then polls the NotificationManager shadow until the notification's text holds a digit.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.service.OngoingNotificationService;

/**
 * Ongoing temperature notification (job 16): the loaded host starts the service (notifications
 * are on by default), which puts up the notification and then shows the home temperature; the
 * free edition the program starts as gets no forecast in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OngoingNotificationControllerTest {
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
    public void showsHomeTemperature() throws Exception {
        HostTestSupport.waitForHost();
        Application app = RuntimeEnvironment.getApplication();
        // Only the first queued service intent is checked; any other service started earlier would
        // fail the class-name assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service started by the host", started);
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is turned into a running service here: created, then given a start
        // command with flags 0 and startId 1.
        Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = OngoingNotificationController.getNotificationId(app);
        String temperature = null;
        Notification n = null;
        // Polls for up to 20 seconds, advancing the looper 50 ms and sleeping 50 ms each round.
        // Each round applies the notification's RemoteViews to a FrameLayout to read the
        // temperature view. Text without a digit counts as not yet loaded.
        for (long end = System.currentTimeMillis() + 20_000; temperature == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(id);
            if (n == null || n.contentView == null) continue;
            TextView t = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.temperature);
            if (t != null && t.getText().toString().matches(".*\\d.*")) temperature = t.getText().toString();
        }
        assertNotNull("temperature in the notification", temperature);
        // n is the notification read in the round that found the temperature. Its null
        // bigContentView means no forecast layout is attached.
        assertNull("no forecast", n.bigContentView);
    }
}
