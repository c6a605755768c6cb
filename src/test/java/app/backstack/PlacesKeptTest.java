package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.core.HostController;
import app.database.AppDatabase;
import app.db.DatabaseHolder;
import app.location.LocationLoadTask;
import app.location.LocationManager2;
import app.settings2.InspectorOptions;
import app.widget.store.JsonMap;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The user's places outlive the process: after the allowed onboarding (London), Set as Home
 * (Berlin) and Paris picked in the main screen's location search, the database's "location" entry
 * and location table hold them, and the start's own load of that database into a fresh location
 * manager, as a new process has, gives back the same home, auto location, selection and recents.
 * The run's data folder is kept for the second test, a new process started on it. Its own class,
 * as the test changes the process's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacesKeptTest {
    private static final String WRITTEN = "(?s).*\"homeLocationId\": *\"gn:2950159\".*\"id\": *\"gn:2988507\".*";
    /** The system property naming the folder the first test's data is kept in. */
    private static final String KEPT = "placeskept.data";
    private static final List<String> DATA = List.of("databases", "files", "cache");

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

        File weather = new File(RuntimeEnvironment.getApplication().getCacheDir(), "weather");
        end = System.currentTimeMillis() + 20_000;
        while (!(onDisk(weather, "2950159_current") && onDisk(weather, "2988507_current")) && System.currentTimeMillis() < end) MainScreen.idle();
        assertTrue("weather kept on disk", onDisk(weather, "2950159_current") && onDisk(weather, "2988507_current"));
        Path kept = Files.createTempDirectory("placeskept");
        for (String dir : DATA) copy(RuntimeEnvironment.getApplication().getDataDir().toPath().resolve(dir), kept.resolve(dir));
        System.setProperty(KEPT, kept.toString());
    }

    /**
     * A new process on the first test's data folder (a sandbox of its own, so every class starts
     * anew; the package named is empty): the launcher's start shows the kept place, Paris, with its
     * weather kept on disk, and the HUD (the pick in the search left it shown); the home Berlin,
     * picked in the search the header's place button opens, then shows its own, also read from disk.
     */
    @Test
    @Config(application = EarlierData.class, instrumentedPackages = "app.backstack.newprocess")
    public void restartOnTheKeptDataShowsTheKeptWeather() throws Exception {
        HostTestSupport.waitForHost();
        InspectorOptions.setInspectorVisible(false);
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        TemperatureIndicator indicator = fragment.getRootController().getGlHost().screen.getInspectorFolderController().getTemperatureIndicator();
        assertShows(indicator, "gn:2988507");
        MainScreen.tap(fragment.getRootController(), () -> fragment.getRootController().getGlHost().screen.getHeaderController().getSearchController().getButton());
        LandscapeOrganizerActivityTest.waitFor(() -> shadowOf(MainScreen.activity.get()).peekNextStartedActivityForResult() != null);
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Berlin", "Berlin, Berlin, Germany");
        assertShows(indicator, "gn:2950159");
    }

    /** The app started on the first test's kept data folder, copied in before the app starts. */
    public static class EarlierData extends HostApplication {
        @Override
        public void onCreate() {
            try {
                Path kept = Path.of(System.getProperty(KEPT));
                for (String dir : DATA) copy(kept.resolve(dir), getDataDir().toPath().resolve(dir));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    private static void assertShows(TemperatureIndicator indicator, String locationId) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!shows(indicator, locationId) && System.currentTimeMillis() < end) MainScreen.idle();
        assertTrue(locationId + "'s weather shown", shows(indicator, locationId));
    }

    private static boolean shows(TemperatureIndicator indicator, String locationId) {
        String temperature = SetAsHomeTest.temperature(locationId);
        return !temperature.isEmpty() && MainScreen.call(() -> temperature.equals(indicator.getTxt().getText()));
    }

    private static boolean onDisk(File folder, String prefix) {
        String[] names = folder.list();
        return names != null && Stream.of(names).anyMatch(name -> name.startsWith(prefix));
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.exists(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
