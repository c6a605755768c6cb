/*
 * Animates one text field on its own periodic timer. start attaches the field to the parent and
 * resets progress. Each tick adds one frame's time, and apply maps progress from 0 to 1 onto
 * scale, alpha and position. The timer stops when progress reaches 1 or the parent is disposed,
 * but only the first case removes the view. Set x and y before start, because apply reads them on
 * every frame.
 */
package app.popup;

import app.datetime.PeriodicTimer;
import app.font.TextField;
import app.host2.WidgetFonts;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A short text pop-up over a game screen: on start() the text appears centred at (x, y), grows
 * from scale 1 to toScale and fades out over duration ms, then removes itself.
 */
public class PopupPlaceholder {
    /**
     * Each tick counts as 16 ms whatever time really passed, so a 1000 ms duration ends on the
     * 63rd tick (63 × 16 = 1008).
     */
    private static final long FRAME_MS = 16;

    public float x;
    public float y;

    private final DisplayObjectContainer parent;
    private final TextField view;
    private float toScale = 2;
    private long duration = 1000;
    private long elapsed;
    private PeriodicTimer timer;

    private final EventListener<Event> frameListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            onFrame();
        }
    };

    public PopupPlaceholder(WidgetFonts fontStyles, DisplayObjectContainer parent) {
        this.parent = parent;
        this.view = new TextField(fontStyles.mediumFontStyle);
        this.view.setColor(0xffffff);
    }

    public TextField getView() {
        return view;
    }

    public void setToScale(float value) {
        toScale = value;
    }

    public void setDuration(long value) {
        duration = value;
    }

    /**
     * A second start() while running starts the animation over.
     */
    public void start() {
        stop();
        elapsed = 0;
        if (view.getParent() == null) {
            parent.addChild(view);
        }
        apply(0f);
        timer = new PeriodicTimer(FRAME_MS);
        timer.onTick.addListener(frameListener);
        timer.start();
    }

    public void stop() {
        if (timer == null) return;
        timer.onTick.removeListener(frameListener);
        timer.stop();
        timer = null;
    }

    private void onFrame() {
        if (parent.isDisposed()) {
            stop();
            return;
        }
        elapsed += FRAME_MS;
        // A duration of 0 or less finishes on the first tick.
        float t = duration <= 0 ? 1f : Math.min(1f, elapsed / (float) duration);
        apply(t);
        if (t >= 1f) {
            stop();
            if (view.getParent() != null) {
                view.getParent().removeChild(view);
            }
        }
    }

    private void apply(float t) {
        float scale = 1f + (toScale - 1f) * t;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(1f - t);
        // Taking off half the scaled size keeps the text centred on (x, y) as it grows; at t = 0.5
        // with toScale 2 the scale is 1.5.
        view.setX(x - view.getWidth() * scale / 2f);
        view.setY(y - view.getHeight() * scale / 2f);
    }
}
