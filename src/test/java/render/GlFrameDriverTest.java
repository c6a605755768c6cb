package render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config2.AppContextHolder;
import app.gradient.TouchInputEvent;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Stage;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;

@RunWith(RobolectricTestRunner.class)
public class GlFrameDriverTest {
    @Test
    public void stageGetsItsSizeFramesAndTouchesWithoutGl() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Looper.getMainLooper().getThread());

        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, Stage::new);
        // As the host does; without a window the view's GL thread never gets a surface, so the
        // driver makes the renderer's calls instead.
        view.setRenderer(renderer);
        GlFrameDriver driver = new GlFrameDriver(renderer, 320, 200);
        driver.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Stage stage = renderer.getStage();
        assertNotNull(stage);
        assertEquals(320, stage.getWidth());
        assertEquals(200, stage.getHeight());
        assertTrue(driver.getFrameCount() > 1);

        DisplayObjectContainer button = new DisplayObjectContainer();
        button.setX(100f);
        button.setY(50f);
        button.setInteractive(true);
        button.hitRect = new Rectangle(0f, 0f, 40f, 20f);
        stage.addChild(button);
        List<Integer> types = new ArrayList<>();
        button.getOnMotion().add(e -> types.add(e.getType()));

        MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 110f, 60f, 0);
        stage.handleTouchEvent(new TouchInputEvent(down, 0L), 0L);
        MotionEvent outside = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        stage.handleTouchEvent(new TouchInputEvent(outside, 0L), 0L);
        assertEquals(1, types.size());
        assertEquals(MotionEvent.ACTION_DOWN, (int) types.get(0));
        driver.stop();
    }
}
