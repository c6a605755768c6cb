package app.ui.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.mp.pixi.PixiEvent;

public class DragInertiaTrackerTest {
    private static PixiEvent at(float x) {
        return new PixiEvent(0, x, 0f, 0L) {
            public int getDelta() { return 0; }
            public int getIntArg(int index) { return 0; }
            public float getFloatArg(int index) { return 0f; }
            public int getIntAttr(int index) { return 0; }
            public float getFloatAttr(int index) { return 0f; }
            public int getCount() { return 1; }
        };
    }

    /** A drag shorter than 20 ms is too short to fling: the velocity is 0 however far it moved. */
    @Test
    public void tooShortDragDoesNotFling() {
        DragInertiaTracker tracker = new DragInertiaTracker();
        tracker.onDragStart(at(0f));
        tracker.onDragMove(at(500f));
        assertEquals(0f, tracker.computeVelocity(), 0f);
        tracker.dispose();
    }
}
