package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.backstack.MainFragment;
import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import app.datetime.TimeUtils;
import app.main.AppBase;
import render.GlFrameDriver;
import rs.lib.mp.time.Moment;
import weather.CurrentWeather;
import weather.ForecastInterval;
import weatherserver.WeatherServer;
import yo.app.start.HostTestSupport;

/**
 * The launcher activity with a home location chosen (as "set as home" does): the main screen
 * loads the home's landscape on the GL stage (frames driven here, as there is no GL thread) and
 * shows the home's current weather from the weather server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityTest {
    private GlFrameDriver driver;

    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
        HostTestSupport.resetHost();
    }

    private AppBase startMainScreen() throws Exception {
        LocationManager2 locations = HostTestSupport.waitForHost().getLocationManager();
        // London becomes the home as "set as home" in the location search does: its info is
        // downloaded first, then it is made the fixed home.
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint("gn:2643743"));
        download.start();
        while (!download.isFinished()) idle();
        locations.setAutoLocation(false);
        locations.setFixedHomeId2("gn:2643743");
        locations.apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        AppBase app = fragment.getRootController();
        driver = new GlFrameDriver(app.getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
        return app;
    }

    /** Runs the main looper's clock with real time, so the frame driver's frames come due. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    @Test
    public void showsHomeWeatherOverItsLandscape() throws Exception {
        AppBase app = startMainScreen();
        String home = HostTestSupport.waitForHost().getLocationManager().resolveHomeId();
        assertEquals(home, app.getModel().getLocation().getResolvedId());
        assertTrue(app.getGlHost().screen.getLandscape().isAttached());
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        assertTrue(weather.hasWeather);
        assertFalse(Float.isNaN(weather.temperature.getValue()));
    }

    @Test
    public void movingTheMomentToAForecastHourShowsItsWeather() throws Exception {
        AppBase app = startMainScreen();
        Moment moment = app.getModel().getMomentModel().moment;
        long hour = 3600000L;
        // The middle of an hourly forecast interval 30 hours ahead.
        long gmt = (moment.getGmt() / hour + 30) * hour + hour / 2;
        ForecastInterval interval = app.getModel().getLocation().updater.forecastCache.getIntervalAt(gmt);
        // As the time bar does when the user moves it.
        app.getMomentController().applyTime(TimeUtils.gmtToLocal(gmt, moment.getTimeZone()));
        idle();
        assertFalse(moment.isLive());
        assertEquals(interval.getWeather().temperature.getValue(),
                app.getModel().getMomentModel().weather.temperature.getValue(), 0.01f);
    }
}
