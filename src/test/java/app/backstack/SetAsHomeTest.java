package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.HostApplication;
import app.core.HostController;
import app.settings2.InspectorOptions;
import app.weather.WeatherRecord;
import weather.WeatherFormatter;
import weather.WeatherManager;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.host.work.WeatherDownloadWorker;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.widget.small.MiniWidgetProvider;

/**
 * With a mini widget on the home screen, the user makes Tokyo the home in its properties: the
 * background download is queued for Tokyo, and once WorkManager has run it the widget shows
 * Tokyo's temperature; so does the main screen, started before and left under the properties,
 * when the user comes back to it (its details folded into the indicator). Its own class:
 * WorkManager and its network are made once per JVM, so the test comes first in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class SetAsHomeTest {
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
    public void placeSetAsHomeReachesTheWidgetItsDownloadAndTheScreen() throws Exception {
        HostTestSupport.waitForHost();
        InspectorOptions.setInspectorVisible(false);
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        HostTestSupport.connectNetwork();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int mini = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        MainScreen.activity.pause().stop();
        MainScreen.makeHome("gn:1850147");
        String work = WeatherDownloadWorker.Companion.getUniqueWorkName("gn:1850147", "current");
        assertEquals(1, WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(work).get().size());
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && (tokyoTemperature().isEmpty() || !tokyoTemperature().equals(temperature(widgets, mini)))) {
            MainScreen.idle();
        }
        String tokyo = tokyoTemperature();
        assertFalse("Tokyo's weather downloaded", tokyo.isEmpty());
        assertEquals(tokyo, temperature(widgets, mini));

        MainScreen.activity.restart().resume();
        TemperatureIndicator indicator = fragment.getRootController().getGlHost().screen.getInspectorFolderController().getTemperatureIndicator();
        end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && !MainScreen.call(() -> tokyo.equals(indicator.getTxt().getText()))) MainScreen.idle();
        assertTrue(MainScreen.call(() -> tokyo.equals(indicator.getTxt().getText())));
    }

    /** Tokyo's current temperature as the app keeps it once downloaded; "" before. */
    public static String tokyoTemperature() {
        return temperature("gn:1850147");
    }

    /** The place's current temperature as the app keeps it once loaded; "" before. */
    public static String temperature(String locationId) {
        WeatherRecord record = WeatherManager.INSTANCE.getRepository().getOrCreateRecord(
                HostController.getInstance().getLocationManager().createRequest(locationId, "current"), false);
        return record == null ? "" : WeatherFormatter.formatWeatherTemperature(((app.weather.CurrentWeather) record).getData(), false, false);
    }

    private static String temperature(ShadowAppWidgetManager widgets, int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.temperature)).getText().toString();
    }
}
