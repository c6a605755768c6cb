package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/**
 * A pinch gesture: focus point, scale factor since the previous event, and phase (0 while
 * scaling, 1 on begin, 2 on end).
 */
public class ScaleEvent extends Event {
    private final PixiEvent motion;
    private final float focusX;
    private final float focusY;
    private final float scale;
    private final int phase;

    public ScaleEvent(PixiEvent motion, float focusX, float focusY, float scale, int phase) {
        super("scale");
        this.motion = motion;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scale = scale;
        this.phase = phase;
    }

    public PixiEvent getMotion() {
        return motion;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getScale() {
        return scale;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * The display object the pointer event went to.
     */
    public DisplayObject getTarget() {
        return motion.target;
    }
}
