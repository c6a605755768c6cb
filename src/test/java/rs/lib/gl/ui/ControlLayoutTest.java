package rs.lib.gl.ui;

import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.AppContextHolder;
import render.GlFrameDriver;
import render.GlRenderer;
import rs.lib.android.pixi.GlTexture;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.TextureRegion;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;
import yo.lib.gl.stage.AndroidYoStage;

@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {
    private static GlFrameDriver startDriver(GlRenderer renderer) {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Looper.getMainLooper().getThread());
        GlFrameDriver driver = new GlFrameDriver(renderer, 320, 200);
        driver.start();
        driver.drawFrame();
        driver.call(() -> {
            renderer.getStage().getUiManager().setFontStyles(new InitializerRegistry() {
                @Override
                protected void doDispose() {
                }
            });
            return null;
        });
        return driver;
    }

    private static GlRenderer renderer() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, AndroidYoStage::new);
        view.setRenderer(renderer);
        return renderer;
    }

    @Test
    public void iconButtonWithAFixedWidthIsAsTallAsItsIconAndPadding() {
        GlRenderer renderer = renderer();
        GlFrameDriver driver = startDriver(renderer);
        SkinButton button = driver.call(() -> {
            SkinButton b = new SkinButton();
            b.setIcon(new TextureQuad(new TextureRegion(new GlTexture(renderer.getTextureManager(), 24, 24, 4, 0, 0))));
            b.setPadding(4f);
            b.setWidth(100f);
            renderer.getStage().addChild(b);
            b.validate();
            return b;
        });
        assertEquals(100f, driver.call(button::getWidth), 0f);
        assertEquals(32f, driver.call(button::getHeight), 0f);
        driver.stop();
    }

    @Test
    public void sliderDisabledBeforeItIsOnStageShowsADisabledThumb() {
        GlRenderer renderer = renderer();
        GlFrameDriver driver = startDriver(renderer);
        Slider slider = driver.call(() -> {
            Slider s = new Slider();
            s.setEnabled(false);
            renderer.getStage().addChild(s);
            return s;
        });
        driver.drawFrame();
        // The thumb is the slider's second child, after the track.
        assertEquals(0x555555, (int) driver.call(() -> slider.getChildAt(1).getColor()));
        driver.stop();
    }

    @Test
    public void sliderAddedToTheStageAgainHasOneTrackAndThumb() {
        GlRenderer renderer = renderer();
        GlFrameDriver driver = startDriver(renderer);
        Slider slider = driver.call(() -> {
            Slider s = new Slider();
            renderer.getStage().addChild(s);
            renderer.getStage().removeChild(s);
            renderer.getStage().addChild(s);
            return s;
        });
        driver.drawFrame();
        assertEquals(2, (int) driver.call(() -> slider.getChildren().size()));
        driver.stop();
    }
}
