package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.db.DatabaseHolder;
import app.location.LocationLoadTask;
import app.location.LocationManager2;
import app.widget.store.JsonMap;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * In the main screen's location search, with the recents Berlin, Paris and Tokyo, the user deletes
 * Paris from its row menu and brings it back with the snackbar's Undo: Paris is a recent again
 * between Berlin and Tokyo and the database's "location" entry lists it; a later Delete of Tokyo
 * is stored too, and the start's own load of that database into a fresh location manager, as a new
 * process has, gives the same recents. No error is reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RecentUndoTest {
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
    public void recentDeletedAndUndoneIsStoredAtItsPlace() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        fragment.openLocationSearch();
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Tokyo", "Tokyo, Tokyo, Japan");
        fragment.openLocationSearch();
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Paris", "Paris, Ile-de-France, France");
        fragment.openLocationSearch();
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Berlin", "Berlin, Berlin, Germany");
        int reports = ErrorReporter.getReportCount();

        fragment.openLocationSearch();
        LocationPickerActivity picker = LocationPickerActivityTest.open(MainScreen.activity.get()).get();
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Paris"), "Delete");
        waitForEntry("gn:2950159", "gn:1850147");
        TextView undo = null;
        for (int i = 0; i < 50 && undo == null; i++) {
            MainScreen.idle();
            undo = LocationPickerActivityTest.findText(picker.getWindow().getDecorView(), "Undo");
        }
        assertNotNull("undo offered", undo);
        undo.performClick();
        LocationManager2 locations = HostController.getInstance().getLocationManager();
        assertEquals("[gn:2950159, gn:2988507, gn:1850147]", locations.getRecentLocations().toString());
        waitForEntry("gn:2950159", "gn:2988507", "gn:1850147");

        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Tokyo"), "Delete");
        waitForEntry("gn:2950159", "gn:2988507");
        LocationManager2 fresh = new LocationManager2();
        LocationLoadTask load = new LocationLoadTask(fresh);
        load.start();
        while (!load.isFinished()) MainScreen.idle();
        assertEquals("[gn:2950159, gn:2988507]", fresh.getRecentLocations().toString());
        assertEquals(locations.toString(), fresh.toString());
        assertEquals("no error report", reports, ErrorReporter.getReportCount());
    }

    /** Waits for the database's "location" entry to list the recents [ids], in this order. */
    private static void waitForEntry(String... ids) throws InterruptedException {
        String pattern = "(?s).*\"location\": *\\[\\s*\\{\\s*\"id\": *\""
                + String.join("\"\\s*},\\s*\\{\\s*\"id\": *\"", ids) + "\"\\s*}\\s*].*";
        String entry = "";
        long end = System.currentTimeMillis() + 20_000;
        while (!entry.matches(pattern) && System.currentTimeMillis() < end) {
            MainScreen.idle();
            JsonMap row = DatabaseHolder.getInstance().getJsonMapQueries().get("location").executeAsOneOrNull();
            entry = row == null ? "" : row.getValue();
        }
        assertTrue(entry, entry.matches(pattern));
    }
}
