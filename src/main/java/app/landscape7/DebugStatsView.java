/*
 * Shows a tappable debug button on the GL stage whose text reports frames per second, Java heap
 * use and a combined memory total. Listeners are attached in doStageAdded and detached in
 * doStageRemoved, so the stats refresh only while the view is on a stage. The renderer's frame
 * event refreshes them when the FPS value changes, and texture changes refresh them too. A tap
 * requests garbage collection and posts a toast, and a resize invalidates a UiControl parent.
 */
package app.landscape7;

import android.widget.Toast;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeTextures;

import core.AppContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import render.GlRenderer;

import rs.lib.android.bitmap.ByteBufferUtil;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class DebugStatsView extends SkinButton {

    private LandscapeContext owner;

    /**
     * Requests garbage collection on the tapping thread, then posts the toast as a separate task
     * through the app's thread controller.
     */
    private EventListener gcListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            Runtime.getRuntime().gc();
            AppContext.getInstance().getThreadController().execute(new Function0<Unit>(){
                @Override
                public Unit invoke(){
                    Toast.makeText(AppContext.getInstance().getContext(), "Garbage collected", Toast.LENGTH_SHORT).show();
                    return null;
                }
            });
        }
    };

    private EventListener rendererListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            // Rebuilds the text only when the reported FPS differs from the last one, so a steady
            // frame rate does not redraw it every frame.
            int fps = ((GlRenderer) getStage().getRenderer()).getFps();
            if (frameCount != fps) {
                frameCount = fps;
                updateStats();
            }
        }
    };

    private EventListener statsListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            updateStats();
        }
    };

    private EventListener<Event> resizeListener = new EventListener<Event> () {
        @Override
        public void onEvent(Event value) {
            DisplayObjectContainer parent = DebugStatsView.this.parent;
            if (parent == null) {
                return;
            }

            if (parent instanceof UiControl) {
                ((UiControl)parent).invalidate();
            }
        }
    };

    /**
     * Last FPS read from the renderer. 0 means none has been read yet, and the text then shows
     * "?".
     */
    private int frameCount = 0;

    public DebugStatsView(LandscapeContext owner) {
        this.owner = owner;
        setInteractive(true);
    }

    private void updateStats() {
        GlRenderer renderer = (GlRenderer) getStage().getRenderer();

        renderer.getTotalFrames();
        renderer.getAverageFrameTime();

        LandscapeTextures om = owner.getTextures();
        String fpsString = "" + ((frameCount != 0) ? frameCount : "?");

        String info = "";
        om.getSize();
        info += "FPS " + fpsString;

        // Each value is already whole megabytes from integer division, so the floor-to-hundredths
        // steps below leave it unchanged. For example, 52428800 bytes gives 50.0.
        double totalMemory = (double) (Runtime.getRuntime().totalMemory() / 1048576L);
        double freeMemory = (double) (Runtime.getRuntime().freeMemory() / 1048576L);
        double maxMemory = (double) (Runtime.getRuntime().maxMemory() / 1048576L);
        double runtimeMb = Math.floor((totalMemory - freeMemory) * 100.0) / 100.0;
        double maxMemory2 = Math.floor(maxMemory * 100.0) / 100.0;
        info += "\nMemory: " + runtimeMb + "/" + maxMemory2 + " MB";

        double glMemory = renderer.getUsedMemoryMb();
        double nativeMemory = (double)(ByteBufferUtil.getAllocatedSize() / 1048576L);
        // The total adds GL memory, native buffer megabytes and the heap total (not the used
        // amount), then floors the sum to a whole number.
        double totalMb = Math.floor(glMemory + nativeMemory + Math.floor(Runtime.getRuntime().totalMemory() / 1048576L));

        info += "\nTotal: " + (totalMb * 100.0)/100.0 + " MB";

        setText(info);
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    public void doStageAdded(){
        super.doStageAdded();

        // Each add here has a matching remove in doStageRemoved. The renderer is read from the
        // stage, so this must run while the stage is attached.
        onResize.add(resizeListener);
        ((GlRenderer)getStage().getRenderer()).frameEvent.add(rendererListener);
        owner.getTextures().onChange.add(statsListener);
        tapped.add(gcListener);

        updateStats();
    }

    @Override
    public void doStageRemoved() {
        // Listeners are removed before super.doStageRemoved, mirroring doStageAdded, where they
        // are added after super.doStageAdded.
        onResize.removeListener(resizeListener);
        ((GlRenderer)getStage().getRenderer()).frameEvent.remove(rendererListener);
        owner.getTextures().onChange.remove(statsListener);
        tapped.remove(gcListener);

        super.doStageRemoved();
    }
}
