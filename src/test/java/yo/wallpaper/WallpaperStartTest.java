package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.backstack.MainScreen;
import app.core.HostController;
import app.device.ScreenInfo;
import render.GlFrameDriver;
import rs.lib.mp.pixi.DisplayObject;
import weather.CurrentWeather;
import yo.app.start.HostTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.lib.gl.stage.landscape.PlainLandscape;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeView;

/**
 * The live wallpaper service makes its engine; the engine, once its surface is there (the frame
 * driver plays the GL thread), shows the home location's landscape at the live moment, with the
 * home's weather, runs on and pans with the launcher's scroll, and runs on when the home changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class WallpaperStartTest {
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
    public void engineShowsTheHomeLandscape() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        GlFrameDriver driver = new GlFrameDriver(engine.glView.renderer, 480, 800);
        driver.start();
        // The home landscape, or the shipped plain one where its art is not in the assets.
        String homeLandscape = PlainLandscape.resolve(host.getLandscapeManager().findLandscapeId("#home"));
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !driver.call(() -> shows(engine, homeLandscape))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            driver.drawFrame();
        }
        assertTrue(engine.stageCreated);
        Landscape landscape = engine.getView().landscapeController.host.getLandscape();
        assertNotNull(landscape);
        assertEquals(homeLandscape, driver.call(() -> landscape.getInfo().getId()));
        // The engine's model lives on the GL thread.
        assertEquals(host.getModel().getLocationManager().resolveId("#home"),
                driver.call(() -> engine.getModel().getLocation().getResolvedId()));
        assertTrue(driver.call(() -> engine.getModel().getMomentModel().moment.isLive()));
        assertTrue(driver.getFrameCount() > 1);
        // The home's weather from the weather stand-in reaches the wallpaper's moment.
        CurrentWeather weather = driver.call(() -> engine.getModel().getMomentModel().weather);
        end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !driver.call(() -> weather.hasWeather)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            driver.drawFrame();
        }
        assertFalse(Float.isNaN(driver.call(() -> weather.temperature.getValue())));

        // It runs on for 10 s, then the launcher's scroll to its last screen pans the landscape to
        // its right end (the plain landscape's land just fits the width, so it shows no shift).
        end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            driver.drawFrame();
        }
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        driver.drawFrame();
        LandscapeView view = driver.call(() -> engine.getView().landscapeController.host.getLandscape().getView());
        assertEquals(1f, driver.call(() -> ReflectionHelpers.<Float>getField(view, "xPanRatio")), 0f);

        // The user makes London the home (the first run, then Set as Home in its properties): the
        // wallpaper runs on through the home changes and the weather reload, to London's weather.
        Callable<String> home = () -> engine.getModel().getLocation().getResolvedId();
        Callable<String> shownWeather = () -> weather.temperature.getValue() + " " + weather.pressure.getValue();
        String before = driver.call(shownWeather);
        MainScreen.makeHome("gn:2643743");
        end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !("gn:2643743".equals(driver.call(home)) && !before.equals(driver.call(shownWeather)))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            driver.drawFrame();
        }
        assertEquals("gn:2643743", driver.call(home));
        assertNotEquals(before, driver.call(shownWeather));
        driver.stop();
        engine.onDestroy();
    }

    /**
     * Wallpaper settings, Full Screen off, Back: the running wallpaper (portrait) lifts its
     * landscape by the bottom inset, the phone adapter under it; opened again, the switch shows
     * off, and Full Screen on, Back, takes the lift away.
     */
    @Test
    public void fullScreenSwitchLiftsTheLandscape() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        GlFrameDriver driver = new GlFrameDriver(engine.glView.renderer, 480, 800);
        driver.start();
        String homeLandscape = PlainLandscape.resolve(host.getLandscapeManager().findLandscapeId("#home"));
        LandscapeOrganizerActivityTest.waitFor(() -> driver.call(() -> shows(engine, homeLandscape)));
        Callable<Float> lift = () -> -((DisplayObject) ReflectionHelpers.getField(engine.getView().screen, "container")).getY();
        Callable<Boolean> adapter = () -> ((DisplayObject) ReflectionHelpers.getField(engine.getView().screen, "hostAdapter")).parent != null;
        assertEquals(0f, driver.call(lift), 0f);
        float inset = ScreenInfo.getInstance().getBottomInset();
        assertTrue(inset > 0);

        assertTrue(toggleFullScreen(engine));
        LandscapeOrganizerActivityTest.waitFor(() -> driver.call(lift) == inset);
        assertTrue(driver.call(adapter));

        assertFalse(toggleFullScreen(engine));
        LandscapeOrganizerActivityTest.waitFor(() -> driver.call(lift) == 0f);
        assertFalse(driver.call(adapter));
        driver.stop();
        engine.onDestroy();
    }

    /** Opens the wallpaper's settings as the system does, taps Full Screen, goes Back; it was on. */
    private static boolean toggleFullScreen(Wallpaper.WallpaperEngine engine) {
        engine.onVisibilityChanged(false);
        ActivityController<WallpaperSettingsActivity> settings = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent().setClassName("yo.app", WallpaperSettingsActivity.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchPreferenceCompat fullScreen = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("full_screen");
        boolean wasOn = fullScreen.isChecked();
        fullScreen.performClick();
        LandscapeOrganizerActivityTest.pressBack(settings.get());
        settings.pause().stop().destroy();
        engine.onVisibilityChanged(true);
        return wasOn;
    }

    private static boolean shows(Wallpaper.WallpaperEngine engine, String landscapeId) {
        if (engine.getController() == null || engine.getView() == null
                || engine.getView().landscapeController.host == null) return false;
        Landscape landscape = engine.getView().landscapeController.host.getLandscape();
        return landscape.getInfo() != null && landscapeId.equals(landscape.getInfo().getId());
    }
}
