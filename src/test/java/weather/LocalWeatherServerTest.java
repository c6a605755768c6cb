/*
 * Checks the weather path against a local WeatherServer. The server is started before each test,
 * ServerConfig is configured, and the server is stopped after each test. Each test builds a
 * request from ServerConfig's urls, reads the response through the get helper, and parses it with
 * JsonUtils. The current-weather test feeds the parsed JSON into CurrentWeather and compares
 * WeatherFormatter's output with values computed from the raw JSON under two unit systems. The
 * forecast test checks that the first interval starts at the requested time.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.json2.JsonUtils;
import data.UnitFormatter;
import kotlinx.serialization.json.JsonObject;
import server.ServerConfig;
import weatherserver.WeatherServer;

/**
 * Weather for a location, loaded from the local weather server through the url ServerConfig
 * builds, parsed by the app's weather model and shown through the formatters in chosen units.
 */
public class LocalWeatherServerTest {
    private WeatherServer server;

    @Before
    public void setUp() {
        // The server has to be running before configure is called, so that the setting can point
        // the urls at it.
        server = WeatherServer.start();
        // A fixed address is configured, as the host does; the setting points it at the local server.
        ServerConfig.configure("https://android1.weatherhost.example", "test-client");
    }

    @After
    public void tearDown() {
        WeatherServer.stop();
    }

    /**
     * Fails the test on any status other than 200, then reads the whole body as UTF-8. The try
     * block closes the stream.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serverUrlComesFromTheSetting() {
        // Both urls have the local server's url as their prefix, so the requests made here reach
        // that server.
        assertTrue(ServerConfig.getIndexUrl().startsWith(server.getUrl()));
        assertTrue(ServerConfig.getLocationServerUrl().startsWith(server.getUrl()));
    }

    @Test
    public void currentWeatherIsParsedAndFormattedInChosenUnits() throws Exception {
        String url = ServerConfig.getIndexUrl() + "?request=current&location=gn:2643743&output=json&format=2"
                + ServerConfig.getClientParam();
        JsonObject root = JsonUtils.parseObject(get(url));
        JsonObject weatherJson = JsonUtils.getObject(root, "weather");
        assertNotNull(weatherJson);
        // Reads the raw Celsius value straight from the JSON, as the reference for the model's
        // parsed temperature.
        float celsius = JsonUtils.getFloat(JsonUtils.getObject(weatherJson, "temperature"), "value");

        CurrentWeather weather = new CurrentWeather();
        weather.applyJson(weatherJson);
        assertTrue(weather.hasWeather);
        // The tolerance allows only for float rounding between the JSON value and the model's
        // value.
        assertEquals(celsius, weather.temperature.getValue(), 0.001f);

        UnitFormatter.setUnitSystem("metric");
        String metric = WeatherFormatter.formatWeatherTemperature(weather, false, false);
        // The metric text must contain the value rounded to a whole number. For example, 12.6 °C
        // is rounded to 13.
        assertTrue(metric, metric.contains(Long.toString(Math.round(celsius))));

        UnitFormatter.setUnitSystem("us");
        String us = WeatherFormatter.formatWeatherTemperature(weather, false, false);
        // Converts with F = C × 9/5 + 32 and rounds the result. For example, 20 °C gives 68.
        long fahrenheit = Math.round(celsius * 9.0 / 5.0 + 32);
        assertTrue(us, us.contains(Long.toString(fahrenheit)));

        // The description comes from the sky the server computed, not from a fixed text.
        String description = WeatherFormatter.formatDescription(weather);
        assertFalse(description.contains("?"));
        float humidity = weather.humidity.getValue();
        // Humidity is held as a fraction and shown as a percentage. For example, 0.53 has to show
        // as "53%".
        assertTrue(WeatherFormatter.formatHumidity(weather).contains(Math.round(humidity * 100) + "%"));
    }

    @Test
    public void forecastIntervalsFollowTheAskedTime() throws Exception {
        String url = ServerConfig.getIndexUrl() + "?request=forecast&location=gn:524901&time=2024-01-15T12:00:00Z&output=json&format=2";
        JsonObject root = JsonUtils.parseObject(get(url));
        // Takes the "start" field from the first element of the "interval" array.
        String start = JsonUtils.getString(JsonUtils.getArray(JsonUtils.getObject(root, "weather/intervals"), "interval").get(0), "start");
        assertEquals("2024-01-15T12:00:00Z", start);
    }
}
