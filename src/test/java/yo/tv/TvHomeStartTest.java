package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.core.HostController;
import app.location.LocationInfoCollection;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The TV launcher activity on a television hosts the TV home: its navigation rows (search, the
 * home location, landscapes, settings) and the landscape screen beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class, qualifiers = "television")
public class TvHomeStartTest {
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
    public void tvHomeShowsItsRows() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        TvHomeFragment home = (TvHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        assertNotNull(home);
        TvFragment content = (TvFragment) home.getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        assertNotNull(content.getController());
        RecyclerView list = activity.findViewById(R.id.navigation_list);
        TvNavigationAdapter rows = (TvNavigationAdapter) list.getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals(TvNavigationAdapter.KIND_SEARCH, rows.getItem(0).kind);
        String homeId = host.getModel().getLocationManager().resolveId("#home");
        assertEquals(homeId, rows.getItem(1).locationId);
        assertTrue(rows.getItem(1).title.startsWith(LocationInfoCollection.getByIdOrThrow(homeId).getName()));
        assertEquals(TvNavigationAdapter.KIND_LANDSCAPES, rows.getItem(2).kind);
        assertEquals(TvNavigationAdapter.KIND_SETTINGS, rows.getItem(3).kind);
    }
}
