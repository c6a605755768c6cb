package yo.location.ui.mp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.HostApplication;
import app.config.AppRegistry;
import app.location.LocationInfoDownloadTask;
import app.location.LocationPoint;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The location picker, started as the main screen starts it (no extras, for a result): a place
 * typed in the editor is searched on the location server, its row is shown, and tapping the row
 * returns its id as "locationId" and keeps it among the recent locations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LocationPickerActivityTest {

    @BeforeClass
    public static void startServer() {
        // the location server's search is served on the same port
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        HostTestSupport.resetHost();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    @Test
    public void searchedPlaceIsReturnedAndKeptAsRecent() throws Exception {
        HostTestSupport.waitForHost();
        // as MainFragment.openLocationSearch() starts it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();
        idle();

        EditText editor = activity.findViewById(R.id.editor);
        assertNotNull("search editor", editor);
        editor.setText("Paris");

        // the home row shows until the search's answer replaces the list
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        View row = null;
        long end = System.currentTimeMillis() + 10_000;
        while (row == null && System.currentTimeMillis() < end) {
            idle();
            View first = list.getChildAt(0);
            if (first != null && "Paris, Ile-de-France, France".equals(
                    ((TextView) first.findViewById(R.id.title)).getText().toString())) {
                row = first;
            }
        }
        assertNotNull("search result row", row);
        assertEquals(1, list.getAdapter().getItemCount());

        row.performClick();
        idle();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("2988507", shadow.getResultIntent().getStringExtra("locationId"));
        assertTrue(AppRegistry.INSTANCE.getBilling().getRecentLocations().toString(),
                AppRegistry.INSTANCE.getBilling().getRecentLocations().contains("gn:2988507"));
    }

    @Test
    public void recentLocationRowShowsItsWeather() throws Exception {
        HostTestSupport.waitForHost();
        // London's info is known (downloaded as a search pick does) and London is a recent place.
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint("gn:2643743"));
        download.start();
        while (!download.isFinished()) idle();
        AppRegistry.INSTANCE.getBilling().addRecent("gn:2643743");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();

        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        String badge = "";
        long end = System.currentTimeMillis() + 10_000;
        while (!badge.matches(".*\\d.*") && System.currentTimeMillis() < end) {
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(R.id.title);
                if (title != null && "London".equals(title.getText().toString())) {
                    badge = ((TextView) row.findViewById(R.id.badge_text)).getText().toString();
                }
            }
        }
        assertTrue("temperature in London's badge: " + badge, badge.matches(".*\\d.*"));
    }
}
