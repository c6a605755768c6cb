/*
 * Shows renderer and memory statistics in a TextView over the host fragment. attach finds the
 * view, subscribes to options changes and applies the current FPS-counter setting.
 * updateRendererState adds or removes the per-frame listener to match that setting and sets the
 * text's visibility on the main handler. On each frame, renderListener copies fps, draw and quad
 * counts into fields and posts updateTask. updateTask formats them, with memory figures, into a
 * reused StringBuilder and char buffer. dispose sets a flag that makes pending option updates
 * skip, and unhooks both listeners.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.backstack.MainFragment;
import core.AppContext;
import app.settings2.DebugSettings;

import kotlin.Unit;

import rs.lib.android.bitmap.ByteBufferUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.thread.ThreadUtil;

import yo.app.R;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.model.repository.Options;

public class FpsOverlay {
    private TextView textView;
    private MainFragment host;
    private EventListener optionsListener = new EventListener<Event>(){
        private Unit runUpdate() {
            // Updates posted before dispose may still run afterwards; this check makes them return
            // early.
            if (disposed) {
                return null;
            }
            updateRendererState();
            return null;
        }

        @Override
        public void onEvent(Event e) {
            ThreadUtil.getMainThread().post(() -> runUpdate());
        }
    };
    private boolean disposed;
    /**
     * Fires on each renderer frame. It stores the counts in fields that updateTask reads later,
     * when the main handler runs it.
     */
    private EventListener renderListener = new EventListener(){
        @Override
        public void onEvent(Object event) {
            YoGLSurfaceView surfaceView = host.getApp().getGlHost().surfaceView;
            fps = surfaceView.renderer.getFps();
            drawCount = surfaceView.renderer.getDrawCount();
            quadCount = surfaceView.renderer.getQuadCount();
            // Posts only after attach has found the TextView.
            if (textView != null)
                AppContext.getInstance().getMainHandler().post(updateTask);
        }
    };

    /**
     * Returns early if the host, app, GL host or renderer is missing, so a detached fragment shows
     * no update.
     */
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (host == null || host.getApp() == null || host.getApp().getGlHost() == null) return;
            YoGLSurfaceView surfaceView = host.getApp().getGlHost().surfaceView;
            if (surfaceView.renderer == null) return;
            textBuilder.setLength(0);
            textBuilder.append("FPS: ");
            textBuilder.append(fps);
            textBuilder.append("\n");
            textBuilder.append("Draw count: ");
            textBuilder.append(drawCount);
            textBuilder.append("\n");
            textBuilder.append("Quad count: ");
            textBuilder.append(quadCount);
            textBuilder.append("\n");
            // Total minus free heap is the heap in use.
            double totalMemory = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
            double freeMemory = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
            double usableJavaMem = (totalMemory - freeMemory);
            double maxJavaMem = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
            textBuilder.append("Memory: ");
            textBuilder.append(Math.floor(usableJavaMem * 100.0) / 100.0);
            textBuilder.append("/");
            textBuilder.append(Math.floor(maxJavaMem * 100.0) / 100.0);
            textBuilder.append(" MB");
            textBuilder.append("\n");
            textBuilder.append("Native: ");
            textBuilder.append(ByteBufferUtil.getAllocatedSize() / 1024L / 1024L);
            textBuilder.append(" MB");
            textBuilder.append("\n");
            textBuilder.append("App Texture Manager: ");
            textBuilder.append("" + surfaceView.renderer.getTextureMemory());
            textBuilder.append(" MB");
            textBuilder.append("\n");
            textBuilder.append("Total: ");
            // Adds texture memory, native megabytes and the whole allocated heap, not just the
            // used part. The multiply and divide by 100 come after the floor, so they leave the
            // sum unchanged.
            textBuilder.append(Math.floor((double) surfaceView.renderer.getTextureMemory() + ByteBufferUtil.getAllocatedSize() / 1024L / 1024L + Math.floor(Runtime.getRuntime().totalMemory() / 1024L / 1024L)) * 100.0 / 100.0);
            textBuilder.append(" MB");
            // The buffer starts at 128 chars and grows when the text is longer.
            if (textBuilder.length() > textChars.length)
                textChars = new char[textBuilder.length()];
            // The text goes to the TextView as a range of the reused char buffer rather than as a
            // new String.
            textBuilder.getChars(0, textBuilder.length(), textChars, 0);
            if (textView != null)
                textView.setText(textChars, 0, textBuilder.length());
        }
    };

    private int fps = 0;
    private int drawCount = 0;
    private int quadCount = 0;

    private StringBuilder textBuilder = new StringBuilder();
    private char[] textChars = new char[128];

    public FpsOverlay(MainFragment host) {
        this.host = host;
    }

    /**
     * INVISIBLE hides the text but keeps its layout space.
     */
    private void setTextVisible(boolean visible) {
        textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The frame listener changes only when the setting differs from whether it is already
     * registered, so repeated option events never add it twice. With no renderer, registration is
     * left alone, but visibility is still posted.
     */
    private void updateRendererState() {
        YoGLSurfaceView surfaceView = host.getApp().getGlHost().surfaceView;
        boolean visible = DebugSettings.isFpsCounterOn();

        if (surfaceView.renderer != null && visible != surfaceView.renderer.onFrame.hasListener(renderListener)) {
            if (visible)
                surfaceView.renderer.onFrame.add(renderListener);
            else
                surfaceView.renderer.onFrame.removeListener(renderListener);
        }

        AppContext.getInstance().getMainHandler().post(()->setTextVisible(visible));
    }

    /**
     * Setting disposed first makes option updates already posted do nothing. The frame listener is
     * removed only when app, GL host and renderer all exist.
     */
    public void dispose() {
        disposed = true;
        Options o = Options.getRead();
        o.onChange.remove(optionsListener);
        if (host.getApp() != null && host.getApp().getGlHost() != null) {
            YoGLSurfaceView surfaceView = host.getApp().getGlHost().surfaceView;
            if (surfaceView.renderer != null && surfaceView.renderer.onFrame.hasListener(renderListener))
                surfaceView.renderer.onFrame.removeListener(renderListener);
        }
    }

    /**
     * Needs the fragment's view to exist. textView must be set before updateRendererState, whose
     * posted visibility change uses it.
     */
    public void attach() {
        View root = this.host.getView();
        textView = root.findViewById(R.id.fpsTextView);
        Options o = Options.getRead();
        o.onChange.add(optionsListener);
        updateRendererState();
    }
}
