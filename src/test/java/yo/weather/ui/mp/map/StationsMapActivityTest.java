/*
 * Runs the stations-map flow under native graphics. The current-weather settings screen is built,
 * and its stations header button starts the map for a result. The map activity is then built from
 * that recorded intent, and a touch on a station's projected screen position selects it. The map's
 * result is fed back to the settings screen, and the station is checked on the home location.
 * Every wait polls a condition while advancing the main looper, and fails with a named message
 * after 20 s.
 */
package yo.weather.ui.mp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.HostApplication;
import app.config.AppRegistry;
import app.location.LocationInfoCollection;
import app.stations.StationsMapViewModel;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

/**
 * Stations map (job 47), opened from the current weather settings' "Map": the weather server's
 * stations around the place are shown as markers; a tapped station's "Select" closes the map with
 * its id, which the current weather settings choose for the location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationsMapActivityTest {
    @BeforeClass
    public static void startServer() {
        // The map's stations and the settings list both come from this server, so it runs for the
        // whole class.
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        // Clears the home and station choices so the next test starts from a fresh host.
        HostTestSupport.resetHost();
    }

    /**
     * Each round advances the looper clock 20 ms and sleeps 20 ms of real time, so both posted
     * main-thread work and background loads progress. The condition is checked once more after the
     * deadline, so the message names the step that never happened.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Lays the list out at 480 by 4000 px so rows below the window are bound too. It returns the
     * first row whose title equals text, or null.
     */
    private static View findByText(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            if (title != null && text.contentEquals(title.getText())) return row;
        }
        return null;
    }

    /**
     * Sends a down and then an up 50 ms later at the same point, which the view takes as a tap
     * rather than a drag.
     */
    private static void tap(View view, Point at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    @Test
    public void selectedStationIsReturnedAndChosen() throws Exception {
        HostTestSupport.waitForHost();
        // as the weather settings' current weather row starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity.class);
        CurrentWeatherSettingsActivity settings =
                Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, intent).setup().get();
        waitFor("settings created", settings::isCreated);
        RecyclerView list = settings.findViewById(R.id.list);
        String header = "Oxford - Weather stations";
        waitFor("stations listed", () -> findByText(list, header) != null);
        // The header row's own button opens the map; a missing row would already have failed the
        // wait above.
        findByText(list, header).findViewById(R.id.button).performClick();

        // Robolectric records the activity started for a result instead of launching it, so the
        // map is built by hand from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(StationsMapActivity.class.getName(), started.intent.getComponent().getClassName());
        StationsMapActivity map = Robolectric.buildActivity(StationsMapActivity.class, started.intent).setup().get();
        waitFor("map created", map::isCreated);
        SupportMapFragment mapFragment = (SupportMapFragment)
                map.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // A one-slot array lets the callback lambda hand the map out, since a local variable
        // captured by a lambda cannot be reassigned.
        GoogleMap[] googleMap = new GoogleMap[1];
        mapFragment.getMapAsync(m -> googleMap[0] = m);
        waitFor("map ready", () -> googleMap[0] != null);

        // ViewModelProvider scoped to the map activity returns the same view model instance the
        // activity uses.
        StationsMapViewModel model = new ViewModelProvider(map).get(StationsMapViewModel.class);
        waitFor("stations loaded", () -> model.stationsResult.getValue() != null && model.stationsResult.getValue().hasData());

        // London's station, 80 km from Oxford, is among the stations the server gave
        Point london = googleMap[0].getProjection().toScreenLocation(new LatLng(51.5085, -0.1257));
        // Taps 2 px above the screen point that the map's projection gives for the station's
        // coordinates.
        tap(mapFragment.getView(), new Point(london.x, london.y - 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("station tapped", model.getSelectedStation());
        // The selected station's item id must equal the id that the result is expected to carry.
        assertEquals("local-2643743", model.getSelectedStation().getItemId());
        assertTrue("station shown", map.findViewById(R.id.selectButton).isShown());
        map.findViewById(R.id.selectButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Select must finish the map with RESULT_OK and put the station id in the "station_id"
        // extra.
        assertTrue("map closed", map.isFinishing());
        ShadowActivity shadow = shadowOf(map);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("local-2643743", shadow.getResultIntent().getStringExtra("station_id"));

        // Delivers the map's result to the settings screen as the system would on return, matched
        // by the intent that was started.
        shadowOf(settings).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String homeId = AppRegistry.INSTANCE.getBilling().resolveHomeId();
        // After the result is handled, the home location's stored station info must exist and hold
        // that id.
        assertNotNull(LocationInfoCollection.findById(homeId).getStationInfo());
        assertEquals("local-2643743", LocationInfoCollection.findById(homeId).getStationInfo().getId());
    }
}
