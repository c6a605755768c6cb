package yo.weather.ui.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;

/** Current-weather settings (job 18), as the main screen opens it: the list shows its header and the providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CurrentWeatherSettingsActivityTest {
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

    @Test
    public void listShowsTheWeatherServiceAndItsProviders() throws Exception {
        HostTestSupport.waitForHost();
        CurrentWeatherSettingsActivity a = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("Weather service", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertTrue(list.getChildCount() > 1);
    }
}
