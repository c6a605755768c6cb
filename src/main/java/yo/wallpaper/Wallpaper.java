package yo.wallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import app.assets.AssetManager2;
import app.config2.Log2;
import app.core.HostController;
import app.core.RandomLandscapeResolver;
import app.core.UiAtlasLoader;
import app.font.TextureFontManager;
import app.landscape3.WaitScreenController;
import app.model.WallpaperModel;
import options.WallpaperOptions;
import prefs.WallpaperPrefs;
import render.GlRenderer;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.task2.TaskEvent;
import rs.lib.task2.TaskGroup;
import rs.lib.thread.ThreadController;
import wallpaper.WallpaperController;
import wallpaper.screen.WallpaperScreenManager;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.gl.core.CoreGlView;

/**
 * The live wallpaper: each engine runs the app's GL stage (landscape, sky and weather) on the
 * wallpaper surface. The launcher's horizontal scroll pans the landscape.
 */
public class Wallpaper extends WallpaperService {
    public static boolean debugEnabled = false;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * A GL view drawn on the wallpaper's surface instead of a window of its own.
     */
    private static class WallpaperGlView extends YoGLSurfaceView {
        private final WallpaperEngine engine;

        WallpaperGlView(Context context, WallpaperEngine engine) {
            super(context);
            this.engine = engine;
        }

        @Override
        public SurfaceHolder getHolder() {
            // Called from the GLSurfaceView constructor, before engine is set.
            if (engine == null) return super.getHolder();
            return engine.getSurfaceHolder();
        }

        @Override
        protected void doGlSurfaceCreated() {
            engine.onGlSurfaceCreated();
        }
    }

    /**
     * Sets the wallpaper's sound level: the scale of the landscape sound assets.
     */
    public static class ScaleController {
        private final AssetManager2 soundManager;

        ScaleController(AssetManager2 soundManager) {
            this.soundManager = soundManager;
        }

        public void setScale(float scale) {
            soundManager.setScale(scale);
        }

        public float getScale() {
            return soundManager.getScale();
        }
    }

    public class WallpaperEngine extends Engine {
        public YoGLSurfaceView glView;
        public ThreadController glThreadController;
        /**
         * Landscape sound assets; its scale is the sound volume (0 while the wallpaper is hidden).
         */
        public final AssetManager2 soundManager = new AssetManager2("");
        public final ScaleController scaleController = new ScaleController(soundManager);
        public boolean stageCreated = false;
        public float offsetX = 0.5f;
        private WallpaperModel model;
        /**
         * The landscape to open, resolved on the main thread once the host model has loaded.
         */
        private String landscapeId;
        private WallpaperScreenManager view;
        private WallpaperController controller;
        private LandscapeLoadTask landscapeLoadTask;
        private TaskGroup preloadTask;
        private UiAtlasLoader uiAtlasLoader;
        private boolean paused = true;
        private boolean destroyed = false;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            if (debugEnabled) {
                Log2.log("Wallpaper.onCreate(), preview=" + isPreview());
            }
            setTouchEventsEnabled(false);
            glView = new WallpaperGlView(Wallpaper.this, this);
            // The host model is loaded first; the stage and the wallpaper's model are built on the
            // GL thread once it reports its surface.
            HostController.getInstance().loadModelWith(() -> {
                if (destroyed) return;
                landscapeId = findLandscapeId();
                glView.onResume();
            });
        }

        private String findLandscapeId() {
            RandomLandscapeResolver landscapeManager = HostController.getInstance().getLandscapeManager();
            String id = WallpaperOptions.getLandscapeId();
            return id != null ? landscapeManager.resolveAbstractId(id) : landscapeManager.findLandscapeId("#home");
        }

        /**
         * GL thread: builds the wait screen, the landscape controller, then loads the landscape.
         */
        void onGlSurfaceCreated() {
            if (destroyed || stageCreated) return;
            glThreadController = glView.getThreadController();
            model = new WallpaperModel("wallpaper");
            GlRenderer renderer = glView.renderer;
            view = new WallpaperScreenManager(this, renderer);
            stageCreated = true;
            view.initWaitScreen();
            WaitScreenController waitScreenController = view.waitScreenController;
            renderer.getStage().addChild(waitScreenController.getWaitScreen());
            waitScreenController.getWaitScreen().setVisible(true);
            waitScreenController.attach();
            // The controller comes first: the landscape controller takes its tilt controller.
            controller = new WallpaperController(this);
            controller.createRenderController();
            view.initLandscapeController();

            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(view.landscapeController.getContext2(), landscapeId);
            landscapeLoadTask = task;
            // As the app's screens do: the core textures and the UI atlas (fonts, inspector) load
            // with the landscape.
            CoreGlView stage = (CoreGlView) renderer.getStage();
            uiAtlasLoader = new UiAtlasLoader(renderer);
            preloadTask = new TaskGroup();
            preloadTask.add(stage.getCoreTexturesRepo().load(renderer));
            preloadTask.add(uiAtlasLoader);
            preloadTask.add(task);
            preloadTask.onFinishCallback = event -> onLandscapeLoaded(event);
            preloadTask.start();
        }

        private void onLandscapeLoaded(TaskEvent event) {
            LandscapeLoadTask task = landscapeLoadTask;
            landscapeLoadTask = null;
            preloadTask = null;
            if (destroyed || task == null) return;
            if (task.isCancelled() || task.getError() != null || uiAtlasLoader.getAtlas() == null) {
                Log2.warn("Wallpaper landscape load failed, landscapeId=" + task.getLandscapeId() + ", error=" + task.getError());
                task.dispose();
                if (uiAtlasLoader.getAtlas() != null) uiAtlasLoader.getAtlas().dispose();
                return;
            }
            TextureAtlas atlas = uiAtlasLoader.getAtlas();
            CoreGlView stage = (CoreGlView) glView.renderer.getStage();
            stage.uiAtlas = atlas;
            ((TextureFontManager) stage.getFontManager()).initFromAtlas(atlas);
            uiAtlasLoader.detachAtlas();
            view.attachLandscape(task.landscape);
            task.dispose();
            controller.onStart();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (destroyed) return;
            paused = !visible;
            if (visible) {
                // Before the host model has loaded the load callback resumes the view.
                if (landscapeId != null) glView.onResume();
                if (controller != null) controller.onResume2();
            } else {
                if (controller != null) controller.onPause2();
                glView.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Centered wallpapers stay at the pivot whatever the home screen.
            offsetX = WallpaperPrefs.isCentered() ? 0f : xOffset;
            if (view == null || glThreadController == null) return;
            final float progress = offsetX;
            glThreadController.post(() -> {
                if (destroyed || view == null) return;
                view.landscapeController.setPanProgress(progress);
            });
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            glView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            glView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            glView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            destroyed = true;
            // The GL thread's controller goes first, as the app's screen does: no GL work runs
            // after it, and what lived on that thread is released here.
            if (glThreadController != null) {
                glThreadController.dispose();
            }
            if (controller != null) {
                controller.dispose();
            }
            if (preloadTask != null) {
                preloadTask.cancel();
                preloadTask = null;
            }
            landscapeLoadTask = null;
            if (view != null) {
                view.release();
            }
            glView.dispose();
            soundManager.dispose();
            if (model != null) {
                model.dispose();
            }
            super.onDestroy();
        }

        public boolean isPaused() {
            return paused;
        }

        public WallpaperModel getModel() {
            return model;
        }

        /**
         * The model the stage draws (moment, location, weather).
         */
        public WallpaperModel getStageModel() {
            return model;
        }

        public WallpaperScreenManager getView() {
            return view;
        }

        public WallpaperController getController() {
            return controller;
        }

        public YoGLSurfaceView getGlSurfaceView() {
            return glView;
        }

        public YoGLSurfaceView getSurfaceView() {
            return glView;
        }

        public ThreadController getGlThreadController() {
            return glThreadController;
        }

        public AssetManager2 getSoundManager() {
            return soundManager;
        }

        /**
         * The volume of the wallpaper's landscape sounds.
         */
        public ScaleController getScaleController() {
            return scaleController;
        }

        public boolean getStageCreated() {
            return stageCreated;
        }

        public float getOffsetX() {
            return offsetX;
        }
    }
}
