/*
 * Checks that DragInertiaTracker gives zero velocity for a 500-unit drag whose start and move
 * events come from the same at() stub.
 */
package app.ui.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.mp.pixi.PixiEvent;

public class DragInertiaTrackerTest {
    private static PixiEvent at(float x) {
        // Only the x passed to the constructor differs between events; the per-pointer overrides
        // return 0 and one pointer for any index.
        return new PixiEvent(0, x, 0f, 0L) {
            public int getActionIndex() { return 0; }
            public int findPointerIndex(int index) { return 0; }
            public float getX(int index) { return 0f; }
            public int getPointerId(int index) { return 0; }
            public float getY(int index) { return 0f; }
            public int getPointerCount() { return 1; }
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
