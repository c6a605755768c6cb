/*
 * Drives the current-weather settings screen against a local weather server that is started once
 * for the class, and resets the host after each test. Each test builds the activity and then
 * polls: it idles the main looper in 50 ms steps and sleeps 20 ms of real time, so results loaded
 * off the main thread get posted. Polling stops once the list holds the rows the test checks, or
 * after a fixed number of rounds. The tests cover the header row, the station rows' temperatures,
 * and a provider choice saved for one location. Two helpers lay the list out at a fixed size so
 * rows beyond the window exist as child views.
 */
package yo.weather.ui.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.HostApplication;
import app.core.HostController;
import app.location.LocationInfoCollection;
import app.backstack.MainScreen;
import app.stations.ItemType;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;

/** Current-weather settings (job 18), as the main screen opens it: the list shows its header and the providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CurrentWeatherSettingsActivityTest {
    @BeforeClass
    public static void startServer() {
        // Runs before any test so the host's weather requests have a server to reach; it is
        // stopped once, after the last test.
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void resetHost() throws Exception {
        // Resets the shared host, so a provider or home chosen in one test does not carry into the
        // next.
        HostTestSupport.resetHost();
    }

    @Test
    public void listShowsTheWeatherServiceAndItsProviders() throws Exception {
        // The screen's list is filled from the host's model, so the host must be up before the
        // activity is built.
        HostTestSupport.waitForHost();
        CurrentWeatherSettingsActivity a = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // At most 100 rounds; it stops once there is a header plus at least one more row. If that
        // never happens, the assertions below fail rather than the loop.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The first child must be the header row, with the title "Weather service"; provider rows
        // follow it.
        assertEquals("Weather service", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertTrue(list.getChildCount() > 1);
    }

    /**
     * The weather stations around the home (job 18) are listed, each row with its own station's
     * temperature, so nearby stations differ.
     */
    @Test
    public void stationRowsShowTheirTemperatures() throws Exception {
        MainScreen.onboard();
        CurrentWeatherSettingsActivity a = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        List<TextView> temperatures = new ArrayList<>();
        // Stops once at least one station temperature view exists and every one is shown, or after
        // 200 rounds. The list is laid out again each round because rows can arrive late.
        for (int i = 0; i < 200 && (temperatures.isEmpty() || !allShown(temperatures)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            temperatures = stationTemperatures(list);
        }
        assertTrue("station rows", temperatures.size() > 1);
        for (TextView temperature : temperatures) {
            // Each text must end in the degree sign, as in "12°", which rules out an empty text;
            // the text itself is the failure message.
            assertTrue(temperature.getText().toString(), temperature.isShown() && temperature.getText().toString().endsWith("°"));
        }
        // If every station showed the same value, say "12°", the distinct count would be 1 and
        // this fails.
        assertTrue("different temperatures", temperatures.stream().map(t -> t.getText().toString()).distinct().count() > 1);
    }

    /**
     * A service picked for one location, then the forecast offer closed with back, is
     * saved for that location.
     */
    @Test
    public void serviceForALocationIsSavedWhenTheForecastOfferIsClosed() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        String homeId = host.getModel().getLocationManager().resolveHomeId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity.class);
        // The home's resolved id is passed as "extra_location_id", so the choice made below
        // applies to that location.
        intent.putExtra("extra_location_id", homeId);
        CurrentWeatherSettingsActivity a = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        View foreca = null;
        // Each round scans every child for a row titled "Foreca". If none turns up in 100 rounds,
        // foreca stays null and the click below throws.
        for (int i = 0; i < 100 && foreca == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView title = list.getChildAt(j).findViewById(R.id.title);
                if (title != null && "Foreca".contentEquals(title.getText())) foreca = list.getChildAt(j);
            }
        }
        foreca.performClick();
        // Back is what brings up the forecast offer dialog; the idles let each posted step run
        // before the next action.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The provider id for the kind "current" is read from the stored location info, so it must
        // be saved by now.
        assertEquals("foreca", LocationInfoCollection.getByIdOrThrow(homeId).getProviderId("current"));
    }

    private static boolean allShown(List<TextView> temperatures) {
        // This is true for an empty list as well, which is why the loop above also checks isEmpty.
        return temperatures.stream().allMatch(View::isShown);
    }

    /** The temperature views of the station rows, with every row of the list laid out. */
    private static List<TextView> stationTemperatures(RecyclerView list) {
        // An exact 480 by 4000 px measure makes the RecyclerView bind rows down to 4000 px, not
        // only those that fit the window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<TextView> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Compares the adapter's view type with the ordinal of ItemType.TYPE_STATION, so the
            // adapter must use enum ordinals as view types.
            if (list.getAdapter().getItemViewType(list.getChildAdapterPosition(row)) == ItemType.TYPE_STATION.ordinal()) {
                result.add(row.findViewById(R.id.temperature));
            }
        }
        return result;
    }
}
