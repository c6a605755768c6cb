package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.backstack.ListItem;
import app.backstack.MainFragment;
import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import app.datetime.TimeUtils;
import app.main.AppBase;
import com.google.firebase.analytics.FirebaseAnalytics;
import render.GlFrameDriver;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;
import rs.lib.task2.NewTaskEvent;
import weather.CurrentWeather;
import weather.ForecastInterval;
import weather.WeatherLoadTask;
import weatherserver.WeatherServer;
import yo.app.R;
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
    private MainActivity activity;
    private ActivityController<MainActivity> screen;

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
        // The screen goes away as on a device, with its guides (one at a time per process).
        if (screen != null) screen.pause().stop().destroy();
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
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = screen.get();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        AppBase app = fragment.getRootController();
        driver = new GlFrameDriver(app.getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
        return app;
    }

    /** Opens the main screen's overflow menu, as its button does, and returns the menu's view. */
    private static View openMenu(MainFragment fragment) {
        fragment.getMenuController().open();
        PopupWindow popup = ReflectionHelpers.getField(fragment.getMenuController(), "popup");
        return popup.getContentView();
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

    @Test
    public void refreshFromTheMenuLoadsTheForecastFromTheServer() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        List<WeatherLoadTask> tasks = new ArrayList<>();
        app.getModel().getLocation().updater.getForecast().newTaskEvent
                .add((EventListener<Event>) event -> tasks.add((WeatherLoadTask) ((NewTaskEvent) event).getTask()));
        assertTrue(openMenu(fragment).findViewById(R.id.refresh).performClick());
        assertEquals(1, tasks.size());
        WeatherLoadTask task = tasks.get(0);
        // Past the local cache, to the weather server.
        assertTrue(task.getRequest().ignoreLocalCache);
        long end = System.currentTimeMillis() + 20_000;
        while (!task.isFinished() && System.currentTimeMillis() < end) idle();
        assertTrue(task.isSuccess());
    }

    @Test
    public void sharesAScreenshotWithTheHomeWeather() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // The overflow menu's share item; the dialog it opens offers the screenshot.
        ListView list = openMenu(fragment).findViewById(R.id.overflow_menu_list);
        int position = 0;
        while (((ListItem) list.getAdapter().getItem(position)).getItemId() != 2) position++;
        list.performItemClick(null, position, position);
        boolean logged = false;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            logged |= "action".equals(event.name) && "menu_share".equals(event.params.getString("name"));
        }
        assertTrue("share logged to analytics", logged);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int screenshot = Arrays.asList(shadowOf(dialog).getItems()).indexOf("Screenshot");
        shadowOf(dialog).clickOnItem(screenshot);
        Intent chooser = null;
        long end = System.currentTimeMillis() + 20_000;
        while (chooser == null && System.currentTimeMillis() < end) {
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("share chooser started", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        String name = app.getModel().getLocation().getCurrentInfo().getName();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(name));
        // The screenshot is a JPEG in the cache, handed out through the app's file provider.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("yo.app.fileprovider", uri.getAuthority());
        File file = new File(activity.getExternalCacheDir(), "yowindow_screenshot.jpg");
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }
}
