/*
 * Starts the local weather server, points the app's server config and location search at it, and
 * reads raw JSON over HttpURLConnection. One test builds search urls for a query that matches one
 * place and one that matches none. The other asks for location info by geonames id and by
 * coordinates. The server is stopped after each test.
 */
package yo.lib.model.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.AppContextHolder;
import server.ServerConfig;
import weatherserver.WeatherServer;

/**
 * A location search through the app's search url, answered by the local location server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    private WeatherServer server;

    @Before
    public void setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        server = WeatherServer.start();
        // The search test expects the composed url to begin with the local server's own url rather
        // than with these hosts.
        ServerConfig.configure("https://android1.weatherhost.example", "test-client");
        ServerConfig.setLocationServerUrl("https://location.weatherhost.example");
    }

    @After
    public void tearDown() {
        WeatherServer.stop();
    }

    /**
     * Reads the whole response body as UTF-8. HttpURLConnection throws on an error status, so a
     * failed request fails the test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void searchFindsMatchingPlaces() throws Exception {
        // Only Moscow matches "mos": the single item is checked for its geonames id and its
        // display value.
        String url = LocationServer.composeLocationSearchUrl(ServerConfig.getLocationServerUrl(), "mos", "en", 10, "test");
        assertNotNull(url);
        assertTrue(url, url.startsWith(server.getUrl()));
        JSONArray items = new JSONArray(get(url));
        assertEquals(1, items.length());
        JSONObject moscow = items.getJSONObject(0);
        assertEquals("524901", moscow.getString("geoname_id"));
        assertEquals("Moscow, Moscow, Russia", moscow.getString("value"));

        // A query that matches nothing gives an empty JSON array rather than an error.
        JSONArray none = new JSONArray(get(LocationServer.composeLocationSearchUrl(ServerConfig.getLocationServerUrl(), "zzzq", "en", 10, "test")));
        assertEquals(0, none.length());
    }

    @Test
    public void locationInfoByIdAndByCoordinates() throws Exception {
        // Location info comes back under the key "l", with the numeric id returned in the "gn:"
        // form.
        String byId = ServerConfig.createUrl() + "&id=2988507&output=json&format=2" + ServerConfig.commonParams();
        JSONObject paris = new JSONObject(get(byId)).getJSONObject("l");
        assertEquals("gn:2988507", paris.getString("id"));
        assertEquals("Paris", paris.getString("name"));

        // The coordinate lookup is sent without the common params and is still answered.
        String byPoint = ServerConfig.createUrl() + "&lat=40.71&lon=-74.0&output=json&format=2";
        assertEquals("New York", new JSONObject(get(byPoint)).getJSONObject("l").getString("name"));
    }
}
