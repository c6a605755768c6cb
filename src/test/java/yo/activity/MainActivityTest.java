package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.config.AppRegistry;
import app.config.StoreLinks;
import app.config2.ErrorReporter;
import app.font.TextField;
import app.guide.GuideController;
import app.settings2.GeneralOptions;
import app.settings2.HudOptions;
import app.settings2.PromoState;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.options.WeatherSettingsActivityTest;
import yo.host.ui.options.UnitsSettingsActivity;
import yo.lib.gl.ui.TemperatureIndicator;
import app.backstack.ListItem;
import app.backstack.MainFragment;
import app.core.HostController;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import app.backstack.MainScreen;
import app.landscape.undo.ButtonGuideController;
import app.landscape.undo.HudStage;
import app.landscape7.InspectorController;
import app.main.AppBase;
import app.settings2.InspectorOptions;
import app.timeline.WeatherLoadManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import render.GlFrameDriver;
import rs.lib.gl.ui.ListScroller;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.time.Moment;
import rs.lib.task2.NewTaskEvent;
import weather.CurrentWeather;
import weather.ForecastInterval;
import weather.WeatherFormatter;
import weather.WeatherLoadTask;
import weather.WeatherManager;
import app.weather.WeatherRecord;
import weatherserver.WeatherServer;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The launcher activity after the first run's onboarding (the device's place, London, is the
 * home), as the launcher starts it again: the main screen loads the home's landscape on the GL
 * stage (its frames drawn on the GL view's thread by the frame driver) and shows the home's
 * current weather from the weather server; touches reach the HUD as the GL view's MotionEvents;
 * units picked in the settings show when the user comes back.
 * The program runs as the free edition: its upsell rows open the store page, the ad stand-in is
 * asked for a banner, the consent shows for a home where the GDPR applies, and the rate guide is
 * chosen when a rating is due. A photo landscape of the user's own chosen in the organizer is shown;
 * a landscape chosen there is bound to the shown location. A place picked in the location search
 * shows with its weather, Back returning to the one before; the providers and the station chosen
 * in the weather settings are what the home's weather is asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityTest {
    private GlFrameDriver driver;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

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
        // The screen goes as Android ends it, with its guides and GL content, after the frames
        // stop and what they posted to the main thread has run.
        if (driver != null) driver.stop();
        if (screen != null) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        HostTestSupport.resetHost();
    }

    private AppBase startMainScreen() throws Exception {
        MainScreen.onboard();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = screen.get();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        AppBase app = fragment.getRootController();
        driver = new GlFrameDriver(app.getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
        waitFor("wait screen gone", () -> !app.getGlHost().getWaitScreenController().getWaitScreen().isVisible());
        return app;
    }

    /**
     * Opens the organizer as the main screen's landscape button does; the landscape [name] shown
     * in its category [category].
     */
    private View openOrganizer(String category, String name) throws Exception {
        ((MainFragment) activity.getCurrentFragment()).getLandscapeController().open(null, null);
        return LandscapeOrganizerActivityTest.openFromMainScreen(activity, category, name);
    }

    /** Opens the main screen's overflow menu, as its button does, and returns the menu's view. */
    private static View openMenu(MainFragment fragment) {
        fragment.getMenuController().open();
        PopupWindow popup = ReflectionHelpers.getField(fragment.getMenuController(), "popup");
        return popup.getContentView();
    }

    /** The next activity the main screen started must be the store page of the full version. */
    private void assertStorePageOpened() {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(StoreLinks.getFallbackStoreUrl(), store.getDataString());
    }

    /** A user past the tutorials, in the session [sessions], who has tapped the landscape button. */
    private static void returningUser(long sessions) throws Exception {
        HostTestSupport.waitForHost();
        GeneralOptions.setTutorialComplete(true);
        GeneralOptions.setTutorialSwipeDownComplete(true);
        GeneralOptions.setTutorialInspectorComplete(true);
        GeneralOptions.markLandscapeButtonTapped();
        GeneralOptions.setActivitySessionCount(sessions);
    }

    /** Runs the main looper until [done] holds, for at most 10 seconds. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    /**
     * Runs the main looper's clock with real time, then waits for the GL thread to run what was
     * queued to it and draw a frame.
     */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (driver != null) {
            driver.drawFrame();
        } else {
            Thread.sleep(20);
        }
    }

    /**
     * Each start after the onboarding (two here) shows the home the onboarding found: its weather
     * over its landscape and its city in the header; no start detects the location again.
     */
    @Test
    public void showsHomeWeatherOverItsLandscape() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        List<FirebaseAnalytics.LoggedEvent> events = analytics.getLoggedEvents();
        for (int i = 0; i < 2; i++) {
            if (screen != null) {
                driver.stop();
                screen.pause().stop().destroy();
            }
            AppBase app = startMainScreen();
            String home = HostTestSupport.waitForHost().getLocationManager().resolveHomeId();
            // The screen's model and stage live on the GL thread.
            assertEquals(home, driver.call(() -> app.getModel().getLocation().getResolvedId()));
            assertTrue(driver.call(() -> app.getGlHost().screen.getLandscape().isAttached()));
            CurrentWeather weather = app.getModel().getMomentModel().weather;
            assertTrue(driver.call(() -> weather.hasWeather));
            assertFalse(Float.isNaN(driver.call(() -> weather.temperature.getValue())));
            List<String> texts = driver.call(() -> texts(app.getGlHost().screen, new ArrayList<>()));
            assertTrue(texts.toString(), texts.contains("London"));
        }
        List<FirebaseAnalytics.LoggedEvent> logged = analytics.getLoggedEvents();
        logged.removeAll(events);
        assertTrue(logged.stream().noneMatch(event -> "on_first_location_known".equals(event.name)));
    }

    /** The stage point at the middle of a control as it shows now (read on the GL thread). */
    private float[] middleOf(Callable<UiControl> control) {
        return driver.call(() -> {
            UiControl c = control.call();
            Matrix2 p = c.localToGlobal(new Matrix2(c.getWidth() / 2, c.getHeight() / 2));
            return new float[] {p.x, p.y};
        });
    }

    /**
     * A finger on the landscape's GL view, as Android hands it touches: down at the first point,
     * moving through the next ones, up at the last.
     */
    private void touch(AppBase app, float[]... points) throws InterruptedException {
        View view = app.getGlHost().surfaceView;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            send(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, points[i]);
        }
        send(view, down, MotionEvent.ACTION_UP, points[points.length - 1]);
    }

    private void send(View view, long down, int action, float[] point) throws InterruptedException {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Runs the screen until the condition (read on the GL thread) holds, for at most 10 s. */
    private void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!driver.call(condition)) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Opens the location search as the HUD's search view does, types [typed] (null: none, the
     * recent places show) and taps the row [title]; the main screen gets the picker's result.
     */
    private void pickInSearch(String typed, String title) throws Exception {
        ((MainFragment) activity.getCurrentFragment()).openLocationSearch();
        LocationPickerActivityTest.pick(activity, typed, title);
    }

    /** Waits until the main screen shows the place [id] with the current weather the server gave for it. */
    private void waitForPlace(AppBase app, String id) throws InterruptedException {
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        waitFor(id + " shown with its weather", () -> ("gn:" + id).equals(app.getModel().getLocation().getResolvedId())
                && weather.hasWeather && ("local-" + id).equals(weather.getStationId()));
    }

    @Test
    public void placesPickedInTheSearchShowWithTheirWeatherAndBackReturns() throws Exception {
        AppBase app = startMainScreen();
        pickInSearch("Tokyo", "Tokyo, Tokyo, Japan");
        waitForPlace(app, "1850147");
        pickInSearch("Paris", "Paris, Ile-de-France, France");
        waitForPlace(app, "2988507");
        // Tokyo again, from the recent places
        pickInSearch(null, "Tokyo");
        waitForPlace(app, "1850147");
        activity.onBackPressed();
        waitForPlace(app, "2988507");
    }

    /** Open Weather Map picked for all locations in Settings > Weather is asked for the home, left on Default. */
    @Test
    public void globalProvidersReachTheHomesWeatherRequests() throws Exception {
        MainScreen.onboard();
        WeatherSettingsActivity settings = WeatherSettingsActivityTest.openWeatherSettings().get();
        WeatherSettingsActivityTest.pickProvider(settings, R.id.current_provider_property, "Open Weather Map");
        WeatherSettingsActivityTest.pickProvider(settings, R.id.forecast_provider_property, "Open Weather Map");
        AppBase app = startMainScreen();
        // the weather shown is the one loaded from Open Weather Map; the server names the provider it was asked for
        WeatherLoadManager updater = app.getModel().getLocation().updater;
        waitFor("current from owm", () -> "owm".equals(updater.weatherCache.getProvider()));
        waitFor("forecast from owm", () -> updater.forecastCache.getRecord() != null && "owm".equals(updater.forecastCache.getRecord().getModelId()));
    }

    /**
     * A station chosen in Settings > Weather while the main screen is under them answers the home's
     * current weather, shown on return.
     */
    @Test
    public void chosenStationIsAskedForTheCurrentWeather() throws Exception {
        AppBase app = startMainScreen();
        MainScreen.clickMenuItem((MainFragment) activity.getCurrentFragment(), 1);
        Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, options).setup();
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("weather").performClick();
        ActivityController<WeatherSettingsActivity> weatherSettings = Robolectric.buildActivity(WeatherSettingsActivity.class,
                shadowOf(settings.get()).getNextStartedActivityForResult().intent).setup();
        settings.pause().stop();
        // the station at Oxford, as its row names it
        WeatherSettingsActivityTest.pickProvider(weatherSettings.get(), R.id.current_provider_property, "local-2640729");
        weatherSettings.get().onBackPressed();
        weatherSettings.pause().stop().destroy();
        settings.restart().resume().pause().stop().destroy();
        // Oxford's answer is in the app's weather cache before the main screen shows again.
        waitFor(() -> {
            WeatherRecord record = WeatherManager.INSTANCE.getRepository().getOrCreateRecord(
                    HostController.getInstance().getLocationManager().createRequest("gn:2643743", "current"), false);
            return record != null && "local-2640729".equals(((app.weather.CurrentWeather) record).getData().getStationId());
        });
        screen.restart();
        shadowOf(activity).receiveResult(options, android.app.Activity.RESULT_CANCELED, null);
        screen.resume();
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        waitFor("Oxford's station answers", () -> "local-2640729".equals(weather.getStationId()));
    }

    /** The shown temperature is the forecast's at the shown moment. */
    private static boolean showsForecastTemperature(AppBase app) {
        Moment moment = app.getModel().getMomentModel().moment;
        ForecastInterval interval = app.getModel().getLocation().updater.forecastCache.getIntervalAt(moment.getGmt());
        return interval != null && interval.getWeather().temperature.getValue()
                == app.getModel().getMomentModel().weather.temperature.getValue();
    }

    /** The texts of the text fields under [o], read on the GL thread. */
    private static List<String> texts(DisplayObject o, List<String> out) {
        if (o instanceof TextField) out.add(((TextField) o).getText());
        if (o instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) o).getChildren()) texts(child, out);
        }
        return out;
    }

    /** Amelie, picked in the surprise menu under a cloudy sky, sends her cloud across the sky. */
    @Test
    public void ameliesCloudMovesAcrossTheSky() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        HudStage hud = app.getGlHost().screen;
        // The landscape the screen opens again after its start is shown.
        waitFor("landscape opened", () -> ReflectionHelpers.getField(app, "openLandscapeTask") == null);
        // She comes only under clouds: the user taps the forecast's days until one is cloudy.
        for (int day = 1; !fragment.getMenuController().isCloudy(); day++) {
            int i = day;
            touch(app, middleOf(() -> (UiControl) hud.getForecastPanelController().getPanel().getTileContainer().getChildAt(i)));
            for (int k = 0; k < 10; k++) idle();
        }
        openMenu(fragment).findViewById(R.id.surprise).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        int amelie = 0;
        while (((ListItem) list.getAdapter().getItem(amelie)).id != 3) amelie++;
        list.performItemClick(list.getAdapter().getView(amelie, null, list), amelie, amelie);
        Object sky = driver.call(() -> hud.getLandscape().getSkyPart().getSky().overcastLayer.getLayer());
        waitFor("cloud shown", () -> ReflectionHelpers.getField(sky, "cloud") != null);
        float x = driver.call(() -> ReflectionHelpers.<DisplayObject>getField(sky, "cloud").getX());
        for (long end = System.currentTimeMillis() + 2_000; System.currentTimeMillis() < end; ) idle();
        // 40 pixels a second
        assertTrue(driver.call(() -> ReflectionHelpers.<DisplayObject>getField(sky, "cloud").getX()) > x + 60);
    }

    @Test
    public void dayTileAndTimeBarMoveTheMomentToForecastHoursAndLiveBringsItBack() throws Exception {
        AppBase app = startMainScreen();
        HudStage screen = app.getGlHost().screen;
        Moment moment = app.getModel().getMomentModel().moment;
        // Tomorrow's tile in the forecast panel.
        touch(app, middleOf(() -> (UiControl) screen.getForecastPanelController().getPanel().getTileContainer().getChildAt(1)));
        waitFor("tomorrow shown", () -> !moment.isLive() && moment.getGmt() > System.currentTimeMillis());
        waitFor("tomorrow's forecast shown", () -> showsForecastTemperature(app));
        // The HUD's time line tells when the shown forecast was issued.
        List<String> texts = driver.call(() -> texts(screen, new ArrayList<>()));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Forecast issued")));
        // A drag along the time bar moves the hour.
        long tomorrow = driver.call(moment::getGmt);
        float[] bar = middleOf(() -> screen.getTimeBarController().getTimeBar());
        touch(app, bar, new float[] {bar[0] + 20, bar[1]}, new float[] {bar[0] + 60, bar[1]},
                new float[] {bar[0] + 100, bar[1]}, new float[] {bar[0] + 140, bar[1]});
        waitFor("another hour shown", () -> moment.getGmt() != tomorrow && !moment.isLive());
        waitFor("that hour's forecast shown", () -> showsForecastTemperature(app));
        touch(app, middleOf(() -> screen.getLiveButtonController().getLiveButton()));
        waitFor("live again", moment::isLive);
    }

    @Test
    public void pullingTheLandscapeDownReloadsTheWeather() throws Exception {
        AppBase app = startMainScreen();
        List<WeatherLoadTask> tasks = new ArrayList<>();
        app.getModel().getLocation().updater.getForecast().newTaskEvent.add((EventListener<Event>) event -> {
            WeatherLoadTask task = (WeatherLoadTask) ((NewTaskEvent) event).getTask();
            if (task.getRequest().ignoreLocalCache) tasks.add(task);
        });
        // A long pull down over the landscape, below the HUD.
        touch(app, new float[] {240, 420}, new float[] {240, 460}, new float[] {240, 500},
                new float[] {240, 540}, new float[] {240, 580}, new float[] {240, 620});
        long end = System.currentTimeMillis() + 10_000;
        while (tasks.isEmpty() && System.currentTimeMillis() < end) idle();
        assertEquals(1, tasks.size());
    }

    /**
     * A guide on the header's landscape button without a text (the egg hunt's hint where no egg
     * is) has no tooltip: the screen turned and laid out again goes on, the guide still up.
     */
    @Test
    public void aButtonGuideWithoutATextOutlivesTurningTheScreen() throws Exception {
        AppBase app = startMainScreen();
        ButtonGuideController guide = driver.call(() -> {
            ButtonGuideController shown = new ButtonGuideController(app.getGlHost().screen.getHud().getGuideHost(), null);
            shown.show();
            return shown;
        });
        driver.resize(800, 480);
        for (int i = 0; i < 10; i++) idle();
        assertEquals(guide, driver.call(() -> app.getGlHost().screen.getHud().getGuideHost().getGuide()));
    }

    @Test
    public void tappingTheTemperatureShowsTheDetails() throws Exception {
        // As after the user folded the details away earlier.
        HostTestSupport.waitForHost();
        InspectorOptions.setInspectorVisible(false);
        AppBase app = startMainScreen();
        InspectorController inspector = app.getGlHost().screen.getInspectorFolderController();
        assertFalse(driver.call(() -> inspector.getFolder().isOpen()));
        touch(app, middleOf(inspector::getTemperatureIndicator));
        waitFor("details shown", () -> inspector.getFolder().isOpen());
    }

    /**
     * The details open from the start turn a page on a sideways drag and stay open, stopped on that
     * page; a tap folds them, and opened again by a tap on the temperature they page back.
     */
    @Test
    public void theDetailsOpenFromTheStartTurnAPageOnADrag() throws Exception {
        AppBase app = startMainScreen();
        InspectorController inspector = app.getGlHost().screen.getInspectorFolderController();
        assertTrue(driver.call(() -> inspector.getFolder().isOpen()));
        ListScroller pages = driver.call(() -> inspector.getInspector().getSwipeController());
        float[] at = middleOf(inspector::getInspector);
        touch(app, at, new float[] {at[0] - 30, at[1]}, new float[] {at[0] - 60, at[1]},
                new float[] {at[0] - 90, at[1]}, new float[] {at[0] - 120, at[1]});
        waitFor("next page shown", () -> pages.getCurrentCell() == 1
                && pages.getVelocity() == 0 && pages.compareCellToView(1) == 0);
        assertTrue(driver.call(() -> inspector.getFolder().isOpen()));
        touch(app, middleOf(inspector::getInspector));
        waitFor("details folded", () -> !inspector.getFolder().isOpen() && !inspector.isMorphing());
        touch(app, middleOf(inspector::getTemperatureIndicator));
        waitFor("details opened", () -> inspector.getFolder().isOpen() && !inspector.isMorphing());
        touch(app, at, new float[] {at[0] + 30, at[1]}, new float[] {at[0] + 60, at[1]},
                new float[] {at[0] + 90, at[1]}, new float[] {at[0] + 120, at[1]});
        waitFor("first page shown", () -> pages.getCurrentCell() == 0 && pages.getVelocity() == 0
                && pages.compareCellToView(0) == 0 && inspector.getFolder().isOpen());
    }

    /**
     * A returning user drags the HUD up, which sweeps it away, and brings it back with a tap on the
     * temperature; the landscape goes on drawing.
     */
    @Test
    public void theHudSweptAwayComesBackOnATapOnTheTemperature() throws Exception {
        returningUser(2);
        AppBase app = startMainScreen();
        HudStage screen = app.getGlHost().screen;
        touch(app, new float[] {240, 180}, new float[] {240, 140}, new float[] {240, 100}, new float[] {240, 60}, new float[] {240, 20});
        waitFor("HUD swept away", () -> screen.getHud().getY() < 0 && !HudOptions.isHudVisible());
        touch(app, middleOf(() -> screen.getInspectorFolderController().getTemperatureIndicator()));
        waitFor("HUD back", () -> screen.getHud().getY() == 0 && HudOptions.isHudVisible());
        long frames = driver.getFrameCount();
        waitFor("landscape drawn", () -> screen.getLandscape().isAttached() && driver.getFrameCount() > frames + 10);
    }

    @Test
    public void theMoreButtonOpensTheOverflowMenu() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        touch(app, middleOf(() -> app.getGlHost().screen.getHeaderController().getOrCreateHeader().rightButton));
        PopupWindow popup = null;
        long end = System.currentTimeMillis() + 10_000;
        while ((popup == null || !popup.isShowing()) && System.currentTimeMillis() < end) {
            idle();
            popup = ReflectionHelpers.getField(fragment.getMenuController(), "popup");
        }
        assertTrue("menu shown", popup != null && popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.refresh));
    }

    /**
     * The menu's Refresh, once the start's weather is in (past the 5 s in which a refresh takes
     * the last download), asks the weather server for the current weather and the forecast, both
     * as the user's request; the screen takes the new current weather; no error is reported.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refreshFromTheMenuDownloadsTheWeatherAndTheForecast() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        app.timeline.CurrentWeatherCache weather = app.getModel().getLocation().updater.getWeather();
        waitFor(() -> weather.getTimestamp() > 0);
        long loaded = weather.getTimestamp();
        waitFor(() -> System.currentTimeMillis() > loaded + 6_000);
        int reports = ErrorReporter.getReportCount();
        int sent = WeatherServer.getQueries().size();
        assertTrue(openMenu(fragment).findViewById(R.id.refresh).performClick());
        waitFor(() -> weather.getTimestamp() > loaded && WeatherServer.getQueries().size() >= sent + 2);
        List<String> asked = WeatherServer.getQueries();
        asked = asked.subList(sent, asked.size());
        asked.sort(null);
        assertEquals(2, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith("request=current&") && asked.get(0).contains("&manual"));
        assertTrue(asked.get(1), asked.get(1).startsWith("request=forecast&") && asked.get(1).contains("&manual"));
        assertTrue("the new current weather shown", weather.getTimestamp() > loaded);
        assertEquals("no error report", reports, ErrorReporter.getReportCount());
    }

    @Test
    public void sharesAScreenshotWithTheHomeWeather() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // The overflow menu's share item; the dialog it opens offers the screenshot.
        MainScreen.clickMenuItem(fragment, 2);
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
        String name = app.getModel().getLocation().getMainInfo().getName();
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

    /**
     * The user cancels a screenshot share while it is being made (its progress dialog); the share
     * item then opens the share dialog again.
     */
    @Test
    public void shareCancelledWhileMadeOpensAgain() throws Exception {
        startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        MainScreen.clickMenuItem(fragment, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("Screenshot"));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.cancel();
        idle();
        MainScreen.clickMenuItem(fragment, 2);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("share dialog shown again", again != progress && again.isShowing());
    }

    /**
     * The user leaves the main screen for the settings, picks the US units there and comes back
     * 5 s later: the temperature shows in Fahrenheit.
     */
    @Test
    public void unitsPickedInTheSettingsShowOnReturn() throws Exception {
        // The temperature shows in the folded details' indicator.
        HostTestSupport.waitForHost();
        InspectorOptions.setInspectorVisible(false);
        AppBase app = startMainScreen();
        TemperatureIndicator indicator = app.getGlHost().screen.getInspectorFolderController().getTemperatureIndicator();
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        waitFor("temperature shown", () -> indicator.getTxt().getText().equals(WeatherFormatter.formatWeatherTemperature(weather, false, false)));
        String celsius = driver.call(() -> indicator.getTxt().getText());
        MainScreen.clickMenuItem((MainFragment) activity.getCurrentFragment(), 1);
        Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, options).setup();
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("units").performClick();
        ActivityController<UnitsSettingsActivity> units = Robolectric.buildActivity(UnitsSettingsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        settings.pause().stop();
        ((PreferenceFragmentCompat) units.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("unit_system").performClick();
        // The dialog lists us, metric, uk, finland, russia.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        long back = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < back) idle();
        units.pause().stop().destroy();
        settings.restart().resume().pause().stop().destroy();
        screen.restart();
        shadowOf(activity).receiveResult(options, android.app.Activity.RESULT_CANCELED, null);
        screen.resume();
        waitFor("°F shown", () -> !indicator.getTxt().getText().equals(celsius)
                && indicator.getTxt().getText().equals(WeatherFormatter.formatWeatherTemperature(weather, false, false)));
    }

    @Test
    public void getFullVersionOpensTheStorePageAndGrantsNothing() throws Exception {
        startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // The menu's upsell row.
        MainScreen.clickMenuItem(fragment, 18);
        assertStorePageOpened();
        // "Get Full Version" in the settings returns 1 to the main screen.
        fragment.openOptions();
        Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), options.getComponent().getClassName());
        shadowOf(activity).receiveResult(options, 1, null);
        assertStorePageOpened();
        assertTrue(AppRegistry.isFree());
        assertFalse(AppRegistry.INSTANCE.getTrialState().isFullVersion());
    }

    @Test
    public void dueRateGuideIsChosenForTheFreeUser() throws Exception {
        // The offers follow once the user has made a place the home.
        MainScreen.makeHome("gn:2643743");
        returningUser(25);
        assertTrue(PromoState.isRateDue());
        startMainScreen();
        GuideController guides = ((MainFragment) activity.getCurrentFragment()).getGuideController();
        // The first guide is chosen once the landscape is ready, a moment after the screen.
        waitFor(() -> guides.getCurrentGuide() != null);
        assertTrue(guides.getCurrentGuide() instanceof GuideController.InstanceGuide);
    }

    /** Under NATIVE graphics, as on a device, the menu's icons are parsed; Problem? opens a report with the version. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overflowMenuOpensUnderNativeGraphics() throws Exception {
        startMainScreen();
        MainScreen.clickMenuItem((MainFragment) activity.getCurrentFragment(), 11);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String subject = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains(" 1.0f "));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void landscapeChosenInTheOrganizerIsBoundToTheShownLocation() throws Exception {
        startMainScreen();
        View town = openOrganizer("Live landscapes", "Town");
        LandscapeOrganizerActivityTest.chooseOnCard(town);
        LandscapeOrganizerActivityTest.returnToMainScreen(activity, (Activity) town.getContext());
        // Town is London's landscape, and London stays shown
        waitFor(() -> "com.yowindow.town".equals(LocationInfoCollection.getByIdOrThrow("gn:2643743").getLandscape()));
        assertEquals("com.yowindow.town", LocationInfoCollection.getByIdOrThrow("gn:2643743").getLandscape());
        LocationManager2 locations = HostController.getInstance().getLocationManager();
        assertEquals("gn:2643743", locations.resolveId(locations.getSelectedId()));
    }

    @Test
    public void photoLandscapeChosenInTheOrganizerIsShown() throws Exception {
        AppBase app = startMainScreen();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // a landscape file of the user's own, as the photo editor saves it
        File file = yo.host.ui.landscape.LandscapeOrganizerActivityTest.writeUserLandscape(activity, "Garden");
        String id = "file://" + file.getAbsolutePath();
        fragment.getLandscapeController().open(null, null);
        Intent organizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(organizer, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", id));
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !(app.getGlHost().screen.getLandscape().getInfo() != null
                && id.equals(app.getGlHost().screen.getLandscape().getInfo().getId()) && app.getGlHost().screen.getLandscape().isAttached())) {
            idle();
        }
        assertEquals(id, app.getGlHost().screen.getLandscape().getInfo().getId());
        assertTrue(app.getGlHost().screen.getLandscape().isAttached());
        // The photo's motion runs on the landscape's ticker, which keeps the drawn frames' time.
        long time = driver.call(() -> app.getGlHost().screen.getLandscapeContext().ticker.getTime());
        for (end = System.currentTimeMillis() + 1_000; System.currentTimeMillis() < end; ) idle();
        assertTrue(driver.call(() -> app.getGlHost().screen.getLandscapeContext().ticker.getTime()) >= time + 500);
    }
}
