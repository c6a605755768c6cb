package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/**
 * A scroll (pan) gesture: the current pointer event, the gesture's first and current events, and
 * the distance moved since the previous scroll event.
 */
public class ScrollEvent extends Event {
    private final PixiEvent motion;
    private final PixiEvent e1;
    private final PixiEvent e2;
    private final float deltaX;
    private final float deltaY;

    /**
     * Set when the scroll turns a panel's open state over.
     */
    public boolean toggled = false;

    public ScrollEvent(PixiEvent motion, PixiEvent e1, PixiEvent e2, float deltaX, float deltaY) {
        super("scroll");
        this.motion = motion;
        this.e1 = e1;
        this.e2 = e2;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public PixiEvent getMotion() {
        return motion;
    }

    public PixiEvent getE1() {
        return e1;
    }

    public PixiEvent getE2() {
        return e2;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    /**
     * The display object the pointer event went to.
     */
    public DisplayObject getTarget() {
        return motion.target;
    }
}
