package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Window;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import app.core.HostController;
import daydream.DaydreamOptions;
import daydream.DaydreamScene;
import render.GlFrameDriver;
import yo.app.start.HostTestSupport;

/**
 * The screensaver of a fresh profile: attached to its window and dreaming, it builds the
 * landscape scene, which launches and shows the home location, its sound at the dream's volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class DreamStartTest {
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
    public void dreamShowsTheLandscapeSceneAtItsOwnVolume() throws Exception {
        HostController host = HostTestSupport.waitForHost();
        // The dream's own volume: a fresh profile's (0), then 0.6.
        dream(host, 0f);
        DaydreamOptions.setVolume(0.6f);
        dream(host, 0.6f);
    }

    private static void dream(HostController host, float volume) throws Exception {
        YoDreamService dream = Robolectric.buildService(YoDreamService.class).create().get();
        // The system's part: the dream's window (DreamService.attach makes it), then the callbacks.
        Window window = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
                ClassParameter.from(Context.class, dream));
        window.setCallback(dream);
        ReflectionHelpers.setField(dream, "mWindow", window);
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
        GlFrameDriver driver = null;
        DaydreamScene scene = null;
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && (scene == null || !scene.isLaunched())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (driver != null) {
                driver.drawFrame();
            } else {
                Thread.sleep(20);
            }
            scene = ReflectionHelpers.getField(dream, "scene");
            if (driver == null && scene != null && scene.getGlHost() != null) {
                driver = new GlFrameDriver(scene.getGlHost().getRenderer(), 800, 480);
                driver.start();
            }
        }
        assertNotNull(scene);
        assertTrue(scene.isLaunched());
        DaydreamScene dreamScene = scene;
        // The scene's model lives on the GL thread.
        assertEquals(host.getModel().getLocationManager().resolveId("#home"),
                driver.call(() -> dreamScene.getModel().getLocation().getResolvedId()));
        // Every sound of the scene's landscape plays at the dream's volume.
        assertEquals(volume, scene.getSoundPlayer().getScale(), 0f);
        // The dream ends: the scene pauses (location tracking too), stops and goes with the window.
        dream.onDreamingStopped();
        // As on a device, the GL view's detach ends its GL thread before the window's callback.
        driver.stop();
        dream.onDetachedFromWindow();
        assertNull(ReflectionHelpers.getField(dream, "scene"));
    }
}
