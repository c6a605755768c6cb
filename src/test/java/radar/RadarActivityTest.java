/*
 * Checks the radar screen for the home place against stub servers. Its time line gets one stop per
 * frame and opens at the current frame, the cells beneath show weather icons, and a tap on the
 * last label jumps to the last frame. Both servers run for the whole class, and the host is reset
 * after each test. Each wait polls the main looper in 50 ms steps with real sleeps, so replies
 * from the server threads can land.
 */
package radar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.core.HostController;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import radarserver.RadarServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.SeekBarWithLabel;
import yo.radar.view.WeatherCellsBar;

/** The radar screen for the home location loads the server's frames into its time line. */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class RadarActivityTest {
    @BeforeClass
    public static void startServers() {
        weatherserver.WeatherServer.start();
        RadarServer.start();
    }

    @AfterClass
    public static void stopServers() {
        RadarServer.stop();
        weatherserver.WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void showsRadarFramesForHome() throws Exception {
        // waitForHost returns the loaded host; findById gives null for an unknown id, which the
        // next assert reports as a missing home location.
        HostController host = HostTestSupport.waitForHost();
        LocationManager2 locations = host.getModel().getLocationManager();
        LocationInfo home = LocationInfoCollection.findById(locations.resolveHomeId());
        assertNotNull("home location", home);
        // The intent carries the home's server id and coordinates, the EUROPE category, the radar
        // server's address read from its system property, credentials and a final 1.
        Intent intent = RadarActivity.createIntent(RuntimeEnvironment.getApplication(), home.getServerInfo().getId(),
                home.getGeoInfo().getLatitude(), home.getGeoInfo().getLongitude(), LocationCategory.EUROPE,
                System.getProperty(RadarServer.URL_PROPERTY), "user", "secret", 1);
        // setup() takes the activity through create, start and resume, so its radar fragment is
        // attached under the tag checked next.
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("radar"));

        // one stop per frame: 8 observed up to now, 8 forecast (stubs/radarserver); the bar opens at now
        SeekBarWithLabel line = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar))
                .getTimeLineSeekBar().getSeekBarWithLabel();
        // Polls for up to 15 s because the frames arrive from the server after the screen is set
        // up.
        long end = System.currentTimeMillis() + 15_000;
        while (line.getSeekBar().getMax() != 15 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Sixteen frames give max 15 because seek bar positions run from 0 to max; progress 7 is
        // the eighth stop, the last observed frame.
        assertEquals(15, line.getSeekBar().getMax());
        assertEquals(7, line.getProgress());

        // the weather cells under the time line show weather icon drawables
        WeatherCellsBar cells = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar))
                .getTimeLineSeekBar().getWeatherCellsBar();
        end = System.currentTimeMillis() + 15_000;
        // Polls for up to 15 s until any cell has a drawable.
        while (cellIcon(cells) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ImageView icon = cellIcon(cells);
        assertNotNull("a cell with an icon", icon);
        // The resource id is read from the ImageView's private mResource field and then mapped to
        // its entry name for the prefix check.
        int resId = ReflectionHelpers.getField(icon, "mResource");
        assertTrue(activity.getResources().getResourceEntryName(resId).startsWith("weather_icons_"));

        // a tap on the time line's last label (the last frame's time) moves the bar to that frame
        ViewGroup timeLine = activity.findViewById(R.id.time_line);
        // performClick returns true only when a click listener ran, so this also proves that the
        // label responds to taps.
        assertTrue(timeLine.getChildAt(timeLine.getChildCount() - 1).performClick());
        // Progress 15 equals max, the last forecast frame.
        assertEquals(15, line.getProgress());
    }

    /** The first cell of the bar showing a drawable, or null. */
    private static ImageView cellIcon(WeatherCellsBar cells) {
        // Every child is cast to ImageView, so a child of another type fails the test with a
        // ClassCastException.
        for (int i = 0; i < cells.getChildCount(); i++) {
            ImageView view = (ImageView) cells.getChildAt(i);
            if (view.getDrawable() != null) return view;
        }
        return null;
    }
}
