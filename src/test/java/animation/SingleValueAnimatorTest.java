/*
 * Runs display animations on a real GL stage under Robolectric. Each test wires a main-thread
 * controller, builds a renderer that creates an AndroidYoStage, and drives frames by hand through
 * GlFrameDriver. Stage work is wrapped in driver.call, which returns the lambda's result to the
 * test. driver.start comes before the first frame, and driver.stop ends each test. One test checks
 * that a tooltip survives its anchor being hidden and shown mid-fade; the other checks the
 * listener order when a running fade is ended.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.AppContextHolder;
import app.tween.DisplayTweens;
import events.FontStyle;
import render.GlFrameDriver;
import render.GlRenderer;
import rs.lib.gl.ui.InitializerRegistry;
import rs.lib.gl.ui.Tooltip;
import rs.lib.gl.ui.UiControl;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;
import yo.lib.gl.stage.AndroidYoStage;

@RunWith(RobolectricTestRunner.class)
public class SingleValueAnimatorTest {
    @Test
    public void tooltipComesBackWithItsAnchorHiddenAsItAppeared() {
        // Both tests repeat this setup, so each stands alone: the app context first, then a
        // main-thread controller set as the main one and registered for the main looper's thread.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Looper.getMainLooper().getThread());
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        // The stage factory is passed as a constructor reference, so the renderer builds the stage
        // itself and the test reaches it only through getStage.
        GlRenderer renderer = new GlRenderer("test", view, AndroidYoStage::new);
        view.setRenderer(renderer);
        // Drives the renderer on a fixed 320 by 200 surface.
        GlFrameDriver driver = new GlFrameDriver(renderer, 320, 200);
        driver.start();
        // One frame is drawn before any stage work is done.
        driver.drawFrame();

        // The tooltip starts fading in and its anchor is hidden before a frame has moved the
        // tooltip's alpha off zero; shown again, the anchor gets its tooltip back.
        Tooltip tooltip = driver.call(() -> {
            // Installs an empty font-style registry on the UI manager before the tooltip is built.
            // doDispose is empty because the registry holds nothing to release.
            renderer.getStage().getUiManager().setFontStyles(new InitializerRegistry() {
                @Override
                protected void doDispose() {
                }
            });
            UiControl anchor = new UiControl();
            renderer.getStage().addChild(anchor);
            Tooltip t = new Tooltip();
            t.setFontStyle(new FontStyle("sans-serif", 20));
            t.setAnchor(anchor);
            t.onRollOver();
            renderer.getStage().addChild(t);
            // Hiding and showing happen in the same call, so no frame runs between them.
            anchor.setVisible(false);
            anchor.setVisible(true);
            return t;
        });
        driver.drawFrame();
        // After one more frame, the tooltip must still have a parent and be visible.
        assertNotNull(driver.call(() -> tooltip.parent));
        assertTrue(driver.call(tooltip::isVisible));
        driver.stop();
    }

    @Test
    public void endingAStartedFadeTellsListenersItWasCancelled() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Looper.getMainLooper().getThread());
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, AndroidYoStage::new);
        view.setRenderer(renderer);
        GlFrameDriver driver = new GlFrameDriver(renderer, 320, 200);
        driver.start();
        driver.drawFrame();

        // A fade that a frame has moved is stopped halfway.
        List<String> calls = new ArrayList<>();
        SingleValueAnimator fade = driver.call(() -> {
            renderer.getStage().getUiManager().setFontStyles(new InitializerRegistry() {
                @Override
                protected void doDispose() {
                }
            });
            UiControl control = new UiControl();
            renderer.getStage().addChild(control);
            // alphaTween builds a fade on the control's alpha, and the listener records each
            // callback by name.
            SingleValueAnimator f = DisplayTweens.alphaTween(control);
            f.addListener(new Animator2.AnimatorListener() {
                public void onAnimationStart(Animator2 animation) { calls.add("start"); }
                public void onAnimationEnd(Animator2 animation) { calls.add("end"); }
                public void onAnimationCancel(Animator2 animation) { calls.add("cancel"); }
                public void onAnimationRepeat(Animator2 animation) { calls.add("repeat"); }
            });
            // A one-minute duration keeps the fade running past the single frame drawn below.
            f.setDuration(60_000L);
            f.setFloatValue(0f);
            f.start();
            return f;
        });
        // The fade is checked as running only after this frame has advanced it.
        driver.drawFrame();
        assertTrue(driver.call(fade::isRunning));
        driver.call(() -> {
            // end runs inside driver.call, like the rest of the stage work.
            fade.end();
            return null;
        });
        // Ending early must report start, then cancel, then end, with no repeat.
        assertEquals(List.of("start", "cancel", "end"), calls);
        driver.stop();
    }
}
