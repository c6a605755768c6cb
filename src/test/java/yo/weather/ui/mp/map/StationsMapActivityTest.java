package yo.weather.ui.mp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.HostApplication;
import app.request.AsyncResult;
import app.stations.StationListItem;
import app.stations.StationsMapViewModel;
import app.stations2.StationsMapFragment;
import server.ServerConfig;

/**
 * Stations map: opened at a place, it asks the weather server for the stations around it and
 * lists them (one marker each), duplicates left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StationsMapActivityTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
    }

    @Test
    public void mapListsStationsAroundThePlace() throws Exception {
        String json = "{\"station\":["
                + "{\"id\":\"EGLL\",\"name\":\"London Heathrow\",\"type\":\"metar\",\"provider\":\"metar\",\"distance\":22.1,\"latitude\":51.47,\"longitude\":-0.45},"
                + "{\"id\":\"pws_KLONDON12\",\"name\":\"pws_KLONDON12\",\"type\":\"pws\",\"provider\":\"foreca\",\"distance\":1.5,\"latitude\":51.51,\"longitude\":-0.13},"
                + "{\"id\":\"EGLL\",\"name\":\"London Heathrow\",\"type\":\"metar\",\"latitude\":51.47,\"longitude\":-0.45}]}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cgi-bin/wimo/server/index.pl", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = (query != null && query.contains("request=station_list") ? json : "{}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        yo.app.start.HostTestSupport.waitForHost();

        // The screen's fragment in a plain activity: StationsMapActivity's startup task needs
        // AppRegistry.options, which the start path does not set yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCompatActivity.class)
                .putExtra("extra_lat", 51.5).putExtra("extra_long", -0.12);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class, intent).setup().get();
        StationsMapFragment fragment = new StationsMapFragment();
        fragment.setArguments(intent.getExtras());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        StationsMapViewModel model = new ViewModelProvider(activity).get(StationsMapViewModel.class);

        long end = System.currentTimeMillis() + 20_000;
        AsyncResult<List<StationListItem>> result = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            result = model.stationsResult.getValue();
            if (result != null && result.hasData()) break;
            Thread.sleep(20);
        }
        assertNotNull("stations loaded", result);
        assertTrue("stations loaded", result.hasData());
        List<StationListItem> stations = result.getData();
        assertEquals(2, stations.size());
        assertEquals("EGLL", stations.get(0).getItemId());
        assertEquals("KLONDON12", stations.get(1).getLabel());
    }
}
