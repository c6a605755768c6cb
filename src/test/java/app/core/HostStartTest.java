package app.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.db.DatabaseHolder;
import app.location.LocationInfoCollection;
import app.location.LocationLoadTask;
import app.location.LocationManager2;
import app.widget.store.EntryRegistry;
import yo.lib.model.repository.Options;

/**
 * The Application named in the manifest creates the host controller, whose load brings remote
 * config, locale, options, migrations, the app registry and the location model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostStartTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void applicationLoadsTheHost() throws Exception {
        HostController host = yo.app.start.HostTestSupport.waitForHost();
        assertTrue(Options.getRead().isLoaded());
        assertNotNull(host.getModel());
    }

    /**
     * A stored district whose city is missing from the location table is left out; the places
     * stored beside it are still loaded by the start's location load.
     */
    @Test
    public void aDistrictWithoutItsStoredCityLeavesTheOtherPlacesLoaded() throws Exception {
        yo.app.start.HostTestSupport.waitForHost();
        EntryRegistry table = DatabaseHolder.getInstance().getLocationQueries();
        table.rename("gn:9000005", place("gn:9000005", ",\"city\": \"gn:9000099\""));
        for (int i = 1; i <= 4; i++) table.rename("gn:900000" + i, place("gn:900000" + i, ""));
        LocationLoadTask load = new LocationLoadTask(new LocationManager2());
        load.start();
        long end = System.currentTimeMillis() + 20_000;
        while (!load.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 1; i <= 4; i++) assertNotNull("gn:900000" + i, LocationInfoCollection.findById("gn:900000" + i));
    }

    private static String place(String id, String city) {
        return "{\"server\": {\"id\": \"" + id + "\", \"name\": \"Place\", \"path\": \"1/2/" + id.substring(3)
                + "\", \"latitude\": \"51.5\", \"longitude\": \"-0.1\"" + city + "}}";
    }
}
