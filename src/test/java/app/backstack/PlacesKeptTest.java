package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.core.HostController;
import app.database.AppDatabase;
import app.db.DatabaseHolder;
import app.location.LocationLoadTask;
import app.location.LocationManager2;
import app.widget.store.JsonMap;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The user's places outlive the process: after the allowed onboarding (London), Set as Home
 * (Berlin) and Paris picked in the main screen's location search, the database's "location" entry
 * and location table hold them, and the start's own load of that database into a fresh location
 * manager, as a new process has, gives back the same home, auto location, selection and recents.
 * Its own class, as the test changes the process's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class PlacesKeptTest {
    private static final String WRITTEN = "(?s).*\"homeLocationId\": *\"gn:2950159\".*\"id\": *\"gn:2988507\".*";

    @BeforeClass
    public static void startServer() {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void placesAreWrittenAndLoadedBackByANewLoad() throws Exception {
        MainScreen.makeHome("gn:2950159");
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        fragment.openLocationSearch();
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Paris", "Paris, Ile-de-France, France");

        AppDatabase db = DatabaseHolder.getInstance();
        String entry = "";
        long end = System.currentTimeMillis() + 20_000;
        while (!entry.matches(WRITTEN) && System.currentTimeMillis() < end) {
            MainScreen.idle();
            JsonMap row = db.getJsonMapQueries().get("location").executeAsOneOrNull();
            entry = row == null ? "" : row.getValue();
        }
        assertTrue(entry, entry.matches(WRITTEN));
        String table = db.getLocationQueries().selectAll().executeAsList().toString();
        assertTrue(table, table.contains("id=gn:2643743") && table.contains("id=gn:2950159") && table.contains("id=gn:2988507"));

        LocationManager2 fresh = new LocationManager2();
        LocationLoadTask load = new LocationLoadTask(fresh);
        load.start();
        while (!load.isFinished() && System.currentTimeMillis() < end) MainScreen.idle();
        assertEquals(HostController.getInstance().getLocationManager().toString(), fresh.toString());
    }
}
