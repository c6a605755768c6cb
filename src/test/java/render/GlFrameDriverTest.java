/*
 * Exercises GlFrameDriver with a real GlRenderer on a GLSurfaceView that never gets a surface
 * under Robolectric. Each test builds the view and renderer and sets the renderer on the view so
 * its GL thread exists; startDriver then wires the main thread controller and draws two frames.
 * Work on the stage, textures or fonts runs inside driver.call, on the GL thread. Touches go
 * through the view's own event queue, so they are handled in queue order relative to the driver's
 * calls. The tests cover stage size and hit testing, the per-frame count that getAverageFrameTime
 * reports, text colour, and a trailing line feed.
 */
package render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config2.AppContextHolder;
import app.gradient.TouchInputEvent;
import app.font.TextField;
import app.font.TextureFontManager;
import data.AtlasData;
import data.RegionData;
import events.FontStyle;
import rs.lib.android.pixi.GlTexture;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;

@RunWith(RobolectricTestRunner.class)
public class GlFrameDriverTest {
    /**
     * The context and a main-thread controller bound to the main looper are registered before the
     * driver starts any GL work. Each drawFrame runs frame() once and adds one to frameCount, so
     * the two calls leave it at 2 or more, and the first also makes the surface-created and
     * surface-changed calls.
     */
    private static GlFrameDriver startDriver(GlRenderer renderer) {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Looper.getMainLooper().getThread());
        GlFrameDriver driver = new GlFrameDriver(renderer, 320, 200);
        driver.start();
        driver.drawFrame();
        driver.drawFrame();
        return driver;
    }

    @Test
    public void stageGetsItsSizeFramesAndTouchesWithoutGl() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        // Stage::new is the factory the renderer uses to build its stage.
        GlRenderer renderer = new GlRenderer("test", view, Stage::new);
        // As the host does; without a window the view's GL thread never gets a surface, so the
        // driver makes the renderer's calls there.
        view.setRenderer(renderer);
        GlFrameDriver driver = startDriver(renderer);

        Stage stage = renderer.getStage();
        assertNotNull(stage);
        // The stage gets its size from onSurfaceChanged with the driver's 320 by 200.
        assertEquals(320, stage.getWidth());
        assertEquals(200, stage.getHeight());
        assertTrue(driver.getFrameCount() > 1);

        // types is filled on the GL thread and read here after drawFrame, which waits on a latch
        // counted down there, so the reads see every addition.
        List<Integer> types = new ArrayList<>();
        // The stage lives on the GL thread, as the view's queued touches do.
        driver.call(() -> {
            DisplayObjectContainer button = new DisplayObjectContainer();
            button.setX(100f);
            button.setY(50f);
            button.setInteractive(true);
            // The hit rect is local to the button: at (100, 50) it covers stage x 100 to 140 and y
            // 50 to 70, so the touch at (110, 60) hits and the one at (10, 10) misses.
            button.hitRect = new Rectangle(0f, 0f, 40f, 20f);
            stage.addChild(button);
            button.getOnMotion().add(e -> types.add(e.getType()));
            return null;
        });
        MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 110f, 60f, 0);
        MotionEvent outside = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        // Both touches are queued after the call above and before the drawFrame below, so they are
        // handled before the asserts.
        view.queueEvent(() -> stage.handleTouchEvent(new TouchInputEvent(down, 0L), 0L));
        view.queueEvent(() -> stage.handleTouchEvent(new TouchInputEvent(outside, 0L), 0L));
        driver.drawFrame();
        // Only the touch inside reaches the listener, giving one ACTION_DOWN.
        assertEquals(1, types.size());
        assertEquals(MotionEvent.ACTION_DOWN, (int) types.get(0));
        // stop() also rethrows anything that failed on the GL thread.
        driver.stop();
    }

    @Test
    public void spritesShapesAndTextAreBatchedIntoTheFrame() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, Stage::new);
        view.setRenderer(renderer);
        GlFrameDriver driver = startDriver(renderer);
        Stage stage = renderer.getStage();
        // With nothing on the stage yet, the reported value is 0.
        assertEquals(0, renderer.getAverageFrameTime());

        // Textures, fonts and the display tree are made on the GL thread, as the app makes them.
        TextField label = driver.call(() -> {
            GlTexture texture = new GlTexture(renderer.getTextureManager(), 256, 256, 4, 0, 0);
            TextureAtlas atlas = new TextureAtlas(texture, new AtlasData() {
                // Each row is name, left, top, width and height as strings; getRight and getBottom
                // return null, so each region is given by its width and height.
                final String[][] regions = {{"dot", "0", "0", "16", "16"}, {"reserved", "32", "0", "4", "32"}};
                public int getSize() { return regions.length; }
                public RegionData getRegion(int index) {
                    String[] r = regions[index];
                    return new RegionData() {
                        public String name() { return r[0]; }
                        public String getLeft() { return r[1]; }
                        public String getTop() { return r[2]; }
                        public String getWidth() { return r[3]; }
                        public String getHeight() { return r[4]; }
                        public String getRight() { return null; }
                        public String getBottom() { return null; }
                    };
                }
            });
            TextureFontManager fonts = new TextureFontManager(renderer);
            fonts.initFromAtlas(atlas);

            ColorQuad background = new ColorQuad();
            background.setSize(320f, 200f);
            stage.addChild(background);
            TextureQuad dot = atlas.createRegionImage("dot");
            dot.setX(40f);
            stage.addChild(dot);
            TextField text = new TextField(fonts, "Hi", new FontStyle("sans-serif", 20));
            stage.addChild(text);
            return text;
        });
        driver.drawFrame();
        // One quad for the shape, one for the sprite and one per glyph.
        assertEquals(4, (int) driver.call(renderer::getAverageFrameTime));
        assertTrue(label.getWidth() > 0f);
        driver.call(() -> {
            label.setVisible(false);
            return null;
        });
        driver.drawFrame();
        // Hiding the label drops its two glyph quads: 4 - 2 = 2.
        assertEquals(2, (int) driver.call(renderer::getAverageFrameTime));
        driver.stop();
    }

    /** A text field on the stage, made on the GL thread with a font packed into a test atlas. */
    private static TextField textField(GlFrameDriver driver, GlRenderer renderer, String value) {
        // Builds the same kind of atlas as above but holds only the reserved region; each call
        // makes its own texture and font manager and adds the field to the renderer's stage.
        return driver.call(() -> {
            GlTexture texture = new GlTexture(renderer.getTextureManager(), 256, 256, 4, 0, 0);
            TextureAtlas atlas = new TextureAtlas(texture, new AtlasData() {
                public int getSize() { return 1; }
                public RegionData getRegion(int index) {
                    return new RegionData() {
                        public String name() { return "reserved"; }
                        public String getLeft() { return "32"; }
                        public String getTop() { return "0"; }
                        public String getWidth() { return "4"; }
                        public String getHeight() { return "32"; }
                        public String getRight() { return null; }
                        public String getBottom() { return null; }
                    };
                }
            });
            TextureFontManager fonts = new TextureFontManager(renderer);
            fonts.initFromAtlas(atlas);
            TextField text = new TextField(fonts, value, new FontStyle("sans-serif", 20));
            renderer.getStage().addChild(text);
            return text;
        });
    }

    @Test
    public void textFieldTakesTheColorItIsGiven() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, Stage::new);
        view.setRenderer(renderer);
        GlFrameDriver driver = startDriver(renderer);
        TextField label = textField(driver, renderer, "Hi");
        driver.call(() -> {
            // 0xFF0000 carries no alpha bits; the assert expects getColor to return it unchanged
            // after a frame.
            label.setColor(0xFF0000);
            return null;
        });
        driver.drawFrame();
        assertEquals(0xFF0000, (int) driver.call(label::getColor));
        driver.stop();
    }

    @Test
    public void aTrailingLineFeedAddsNoLine() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer("test", view, Stage::new);
        view.setRenderer(renderer);
        GlFrameDriver driver = startDriver(renderer);
        TextField line = textField(driver, renderer, "Hi");
        // Each field comes from its own helper call, with its own atlas and fonts, so neither
        // layout depends on the other.
        TextField endsWithLineFeed = textField(driver, renderer, "Hi\n");
        driver.drawFrame();
        assertTrue(driver.call(line::getHeight) > 0f);
        // The zero tolerance means the trailing line feed must add nothing to the height.
        assertEquals(driver.call(line::getHeight), driver.call(endsWithLineFeed::getHeight), 0f);
        driver.stop();
    }
}
