/*
 * Animates one text field on a parent container. The constructor adds the field hidden; start sets
 * its pivot from the alignment and subscribes a PeriodicTimer of period 16. Each tick then sets
 * alpha, position and scale from elapsed time over duration. Alpha ramps up over the first 20% of
 * the run and fades over the last 60%. onHalfway fires once per start after 40%, and finish
 * removes the view, stops the timer and fires onFinished. A later start re-adds the removed view.
 */
package app.landscape7;

import rs.lib.mp.event.Signal;

import app.datetime.PeriodicTimer;
import app.font.TextField;
import app.host2.HostBase;

import events.FontStyle;

import rs.lib.mp.event.Event;

import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * Shows a text on the parent container that fades in, grows and fades out again.
 */
public class HeroTemperatureAnimator {
    /**
     * These are the values for setAlignment. start picks the vertical pivot from them, and any
     * other value leaves pivot Y unchanged.
     */
    public static int ALIGN_CENTER = 0;
    public static int ALIGN_TOP = 1;
    public static int ALIGN_BOTTOM = 2;
    /**
     * Signals when animation ends
     */
    public Signal onFinished = new Signal<>();
    /**
     * Signals once the animation passes 40% of its duration
     */
    public Signal onHalfway = new Signal<>();
    /**
     * color and alpha are applied in start, and alpha also multiplies the fade computed on each
     * tick.
     */
    public int color = 0xffffff;
    public float alpha = 1;
    public float x = 200;
    public float y = 200;
    private PeriodicTimer ticker;
    private rs.lib.mp.event.EventListener onTick = new rs.lib.mp.event.EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The view is hidden in the constructor and becomes visible only at the first tick.
            view.setVisible(true);
            long now = System.currentTimeMillis();
            long dt = now - HeroTemperatureAnimator.this.lastTime;
            HeroTemperatureAnimator.this.lastTime = now;
            // Progress is elapsed time over duration. For example, 500 ms into a 1000 ms run gives
            // 0.5.
            HeroTemperatureAnimator.this.progress = (((float) (now - HeroTemperatureAnimator.this.startTime)) / ((float) HeroTemperatureAnimator.this.duration));
            // Past the end, progress is clamped to 1 and finish runs, but this tick still applies
            // that final frame below.
            if (HeroTemperatureAnimator.this.progress > 1) {
                HeroTemperatureAnimator.this.progress = 1.0f;
                HeroTemperatureAnimator.this.finish();
            }
            float a = 1;
            // Fade in: at progress 0.1, a = 1 - (0.1 / 0.2) = 0.5. Between 0.2 and 0.4, a stays 1.
            if (HeroTemperatureAnimator.this.progress < 0.2f) {
                a = 1.0f - ((0.2f - HeroTemperatureAnimator.this.progress) / 0.2f);
            } else if (HeroTemperatureAnimator.this.progress > 0.4f) {
                if (!HeroTemperatureAnimator.this.halfwayReached) {
                    HeroTemperatureAnimator.this.halfwayReached = true;
                    HeroTemperatureAnimator.this.onHalfway.dispatch(null);
                }
                // Fade out: at progress 0.7, a = 1 - (0.3 / 0.6) = 0.5, and a reaches 0 at
                // progress 1.0.
                a = 1.0f - ((HeroTemperatureAnimator.this.progress - 0.4f) / 0.6f);
            }
            a = Math.max(0, Math.min(1, a));
            HeroTemperatureAnimator.this.view.setAlpha(HeroTemperatureAnimator.this.alpha * a);
            float pixelX = HeroTemperatureAnimator.this.x;
            float pixelY = HeroTemperatureAnimator.this.y;
            // Scale interpolates linearly from fromScale to toScale and is then multiplied by
            // 0.35. With the defaults 1 and 2 at progress 0.5, that gives 1.5 * 0.35 = 0.525.
            float dim = HeroTemperatureAnimator.this.fromScale + ((HeroTemperatureAnimator.this.toScale - HeroTemperatureAnimator.this.fromScale) * HeroTemperatureAnimator.this.progress);
            float dim1 = dim * 0.35f;
            HeroTemperatureAnimator.this.view.setX(pixelX);
            HeroTemperatureAnimator.this.view.setY(pixelY);
            HeroTemperatureAnimator.this.view.setScaleX(dim1);
            HeroTemperatureAnimator.this.view.setScaleY(dim1);
        }
    };
    private DisplayObjectContainer parent;
    private long startTime;
    private float progress;
    private boolean halfwayReached;
    private boolean viewRemoved;
    private TextField view;
    private long lastTime;
    public float toScale;
    public float fromScale;
    public long duration;

    public int alignment = ALIGN_CENTER;

    public HeroTemperatureAnimator(HostBase val, DisplayObjectContainer parent) {
        duration = 1000;
        fromScale = 1;
        toScale = 2;
        this.parent = parent;
        // The timer is only subscribed to and started in start.
        ticker = new PeriodicTimer(16);

        FontStyle fontStyle = val.getTemperatureFontStyle();
        view = new TextField(fontStyle);

        view.setInteractive(false);
        view.name = "hero";
        view.align = 1;
        view.setVisible(false);
        view.setFiltering(4);
        view.setText("This is a test");
        parent.addChild(view);
    }

    private void finish() {
        ticker.onTick.remove(onTick);
        ticker.stop();
        // A disposed view is not removed, so viewRemoved stays false and start will not re-add it.
        if (!view.isDisposed()) {
            parent.removeChild(view);
            viewRemoved = true;
        }
        onFinished.dispatch(null);
    }

    public TextField getView() {
        return view;
    }

    public void setToScale(float val) {
        toScale = val;
    }

    public void setDuration(long value) {
        duration = value;
    }

    public void setFromScale(float val) {
        fromScale = val;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void start() {
        halfwayReached = false;
        if (viewRemoved) {
            parent.addChild(view);
            viewRemoved = false;
        }
        float w = view.getWidth();
        float h = view.getHeight();
        view.setColor(color);
        view.setAlpha(alpha);
        // Pivot X is always the horizontal centre, so x places the text's centre. Pivot Y follows
        // alignment, so y places its centre, top or bottom edge.
        view.setPivotX(view.getWidth() / 2.0f);

        if (alignment == ALIGN_CENTER) {
            view.setPivotY(view.getHeight() / 2.0f);
        } else if (alignment == ALIGN_TOP) {
            view.setPivotY(0);
        } else if (alignment == ALIGN_BOTTOM) {
            view.setPivotY(view.getHeight());
        }

        ticker.onTick.add(onTick);

        // Both timestamps are taken just before the timer starts, so the first tick measures from
        // here.
        lastTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        ticker.start();
    }
}
