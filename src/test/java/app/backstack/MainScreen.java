package app.backstack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import render.GlFrameDriver;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * Starts MainActivity as Android does, with London as the chosen home, after the host load, and
 * returns its main screen. No GL frames are driven, so the main screen's model and landscape are
 * made only after ready(); they live on the GL thread, read through call().
 */
public final class MainScreen {
    private static GlFrameDriver driver;
    /** The started screen's activity, as Android drives its lifecycle. */
    static ActivityController<MainActivity> activity;

    private MainScreen() {
    }

    static MainFragment start(Intent intent) throws Exception {
        HostTestSupport.chooseHome("gn:2643743");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 25; i++) idle();
        assertTrue(activity.get().getCurrentFragment() instanceof MainFragment);
        return (MainFragment) activity.get().getCurrentFragment();
    }

    /**
     * Drives the main screen's GL frames (as MainActivityTest does) until its landscape and weather
     * are ready; the frames go on until stop().
     */
    static void ready(MainFragment fragment) throws Exception {
        driver = new GlFrameDriver(fragment.getRootController().getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
    }

    /** Opens the overflow menu, as its button does, and clicks the item of the given id. */
    public static void clickMenuItem(MainFragment fragment, int itemId) {
        fragment.getMenuController().open();
        PopupWindow popup = ReflectionHelpers.getField(fragment.getMenuController(), "popup");
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        int position = 0;
        while (((ListItem) list.getAdapter().getItem(position)).getItemId() != itemId) position++;
        list.performItemClick(null, position, position);
    }

    static void stop() throws Exception {
        if (driver != null) driver.stop();
        driver = null;
        HostTestSupport.resetHost();
    }

    /** Runs the main looper's clock, then waits for the GL thread's next frame (once ready() runs). */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (driver != null) {
            driver.drawFrame();
        } else {
            Thread.sleep(20);
        }
    }

    /** Runs the block on the GL thread, where the screen's model and stage live. */
    static <T> T call(Callable<T> block) {
        return driver.call(block);
    }
}
