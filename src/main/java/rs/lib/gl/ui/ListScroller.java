/*
 * Turns press, move and release events on an attached display container into a scroll position
 * along one axis, and reports each change through signals. While a finger drags, the position
 * follows it with elastic resistance past either end. On release, the measured fling velocity is
 * handed to a timer with a 16 ms period, which springs the list toward a nearby cell boundary.
 * animateTo and scrollToCell use the same timer with an explicit target instead. Cell count, size,
 * gap and view size must be set before events arrive, because every bound is derived from them;
 * dispose undoes the constructor and attachTarget.
 */
package rs.lib.gl.ui;

import app.device.DeviceInfo;
import app.ui.model.DragInertiaTracker;
import app.i18n.Localization;
import app.config2.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.thread.ThreadControllers;
import app.datetime.PeriodicTimer;
import app.device2.Assertions;

public class ListScroller {

    private long lastFrameTime;

    /**
     * Each timer tick runs one animation step; the ticker is started only by a release after a
     * real drag or by animateTo.
     */
    private EventListener enterFrameListener = (EventListener<Event>) event -> {
        onEnterFrame(event);
    };

    private EventListener motionListener = new EventListener<Event>() {
        // Hidden targets are ignored. Bubbling is first set from dragEnabled, and onDragMove may
        // later turn it off.
        @Override
        public void onEvent(Event event) {
            if (!target.isVisible()) {
                return;
            }
            PixiEvent mev = (PixiEvent) event;

            mev.bubbles = dragEnabled;

            if (mev.isPress()) {
                onDragStart(mev);
            } else if (mev.isMove()) {
                onDragMove(mev);
            } else if (mev.isRelease()) {
                onDragEnd(mev);
            }

        }
    };

    public rs.lib.mp.event.Signal scrollStartedEvent = new rs.lib.mp.event.Signal();
    public rs.lib.mp.event.Signal scrollChangedEvent = new rs.lib.mp.event.Signal();
    public rs.lib.mp.event.Signal cellChangedEvent = new rs.lib.mp.event.Signal();
    public rs.lib.mp.event.Signal scrollStoppedEvent = new rs.lib.mp.event.Signal();
    public rs.lib.mp.event.Signal cellSelectedEvent = new rs.lib.mp.event.Signal();

    public boolean dragEnabled = false;
    public boolean snapEnabled = true;
    public boolean reversed = false; // mirrored when the locale is right-to-left

    private float overshootLimit;
    /**
     * The layout flag below is derived from this value in setOrientation; only the flag decides
     * which local coordinate is the scroll axis.
     */
    private int orientation = 2;
    private boolean verticalLayout = true;
    private float scrollPosition = 0;
    /**
     * -1 means not yet set; the bounds in stepAnimation and onDragMove multiply by this, so it
     * must be set before dragging.
     */
    private int cellCount = -1;
    private float cellSize = 0;
    private int visibleCellCount = 0;
    private float viewSizeOverride = 0;
    private float startOffset = 0;
    // An extra shift on top of the cell position, e.g. the HUD swipe tutorial moves the HUD with it.
    private float offset = 0;
    private float cellGap = 0;
    private float friction = 40;
    private float baseOffset = 0;

    private int currentCell = 0;
    private int dragStartCell;
    /**
     * targetCell and pendingCell are the far and near cells the post-drag spring may settle on;
     * onDragStart sets them.
     */
    private int targetCell = -1;
    private int pendingCell = -1;

    private DisplayObjectContainer target;
    private boolean dragging = false;
    private boolean dragMoved = false;
    /**
     * dragStart holds the press point already swapped into scroll-axis and cross-axis order;
     * dragCurrent.x holds the scroll position at press.
     */
    private Matrix2 dragStart;
    private Matrix2 dragCurrent;
    /**
     * Velocity is in position units per millisecond divided by density dpi, since each step moves
     * velocity times dpi times elapsed ms.
     */
    private float velocity = 0;
    private float acceleration = 0;
    /**
     * NaN means the post-drag snap mode; any number is an explicit destination set by animateTo.
     */
    private float animationTarget = Float.NaN;
    private int requestedCell = -1;
    private boolean flickScrolling = false;
    private DragInertiaTracker dragTracker = new DragInertiaTracker();
    private PeriodicTimer ticker = new PeriodicTimer((long) (1000f / 60));

    public ListScroller() {
        ticker.onTick.add(enterFrameListener);
    }


    /**
     * Spring step: acceleration is proportional to the distance from the target, and velocity
     * accumulates over elapsed ms. The step ends when the next move would pass the stop bound.
     */
    private void stepAnimation() {
        boolean isReversed = reversed && Localization.isRtl;
        boolean done = false;

        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;

        float sp = scrollPosition;
        float target;
        float minPos = Float.NaN;
        float maxPos = Float.NaN;
        float d;
        if (Float.isNaN(animationTarget)) {
            // In snap mode the two bounds are cell positions. For example, with pitch 100, 5
            // cells, a view of 100, targetCell 3 and pendingCell 1, maxPos = -min(300, 400) = -300
            // and minPos = -100. The nearer one becomes the spring target.
            maxPos = -Math.min(targetCell * (cellSize + cellGap), cellCount * (cellSize + cellGap) - getViewSize());
            minPos = -Math.max(pendingCell * (cellSize + cellGap), 0);
            if (isReversed) {
                maxPos = targetCell * (cellSize + cellGap);
                minPos = Math.min(pendingCell * (cellSize + cellGap), cellCount * (cellSize + cellGap) - getViewSize());
            }
            if (Float.isNaN(maxPos) || Math.abs(sp - minPos) < Math.abs(sp - maxPos)) {
                d = minPos;
            } else {
                d = maxPos;
            }
            target = d;
        } else {
            target = animationTarget;
        }
        d = (target - sp) * (0.00004f) / DeviceInfo.getDensityDpi();
        acceleration = d;
        velocity += d * elapsed;

        d = velocity * DeviceInfo.getDensityDpi() * elapsed;

        if (velocity == 0 && acceleration == 0) {
            done = true;
        }
        // The stop bound is chosen by the direction of velocity: negative stops at maxPos and
        // positive stops at minPos.
        if (Float.isNaN(animationTarget)) {
            // without a movement direction there is no bound to stop at
            target = Float.NaN;
            if (!Float.isNaN(maxPos) && velocity < 0) {
                target = maxPos;
            }
            if (!Float.isNaN(minPos) && velocity > 0) {
                target = minPos;
            }
        }
        // With a NaN target both comparisons are false, so the step cannot finish here.
        if (d >= 0 ? sp + d >= target : sp + d <= target) {
            sp = target;
            done = true;
        }

        if (done) {
            ticker.stop();
            setScrollPosition(sp);
            acceleration = 0;
            velocity = 0;
            int cell;
            if (visibleCellCount == 1 && requestedCell != -1 || Float.isNaN(animationTarget)) {

                // Adding 0.99 before floor rounds up any fractional cell of at least 0.01. For
                // example, -300 with pitch 100 gives floor(3.99) = 3.
                cell = (int) Math.floor(((isReversed ? 1 : -1) * sp) / (cellSize + cellGap) + 0.99);
                if (currentCell != cell) {
                    setCurrentCell(cell);
                }
            }
            requestedCell = -1;
            animationTarget = Float.NaN;
            cellSelectedEvent.dispatch(null);
        } else {
            setScrollPosition(sp + d);
        }
    }


    /**
     * After each step a redraw is requested from the current thread's stage renderer, so the new
     * position appears on screen.
     */
    private void onEnterFrame(Event event) {
        stepAnimation();
        rs.lib.mp.pixi.Stage.Companion.getThreadInstance().getRenderer().invalidate();
    }


    private void onDragMove(PixiEvent me) {
        boolean isReversed = reversed && Localization.isRtl;
        if (dragging) {
            // Once a drag has begun, moves stop bubbling so that ancestors do not also react to
            // them.
            me.bubbles = false;
        }

        if (dragStart == null) return;
        dragTracker.onDragMove(me);

        float x;
        float y;
        // x becomes the scroll-axis delta and y the cross-axis delta since the press.
        if (verticalLayout) {
            x = me.getLocalX();
            y = me.getLocalY();
        } else {
            x = me.getLocalY();
            y = me.getLocalX();
        }
        x -= dragStart.x;
        y -= dragStart.y;

        boolean horizontalScrolling = Math.abs(x) > DeviceInfo.getTouchSlop();
        boolean verticalScrolling = Math.abs(y) > DeviceInfo.getTouchSlop();
        if (verticalScrolling) {
            dragMoved = true;
        }

        // With snapping on, a cross-axis move past the touch slop prevents a scroll drag from
        // starting, but it does not end one already running.
        if (snapEnabled && dragMoved) {
            horizontalScrolling = false;
        }
        if (horizontalScrolling && !dragging) {
            dragging = true;
            target.dragged();
            ScrollStartEvent pe = new ScrollStartEvent();
            pe.cellAligned = true;
            scrollStartedEvent.dispatch(pe);
        }

        if (!dragging) return;

        float sp = dragCurrent.x + x;


        float fr = friction;

        float minPos = 0;
        // Normal positions run from 0 down to -(content minus view); reversed positions run from 0
        // up to content minus view.
        float maxPos = -(cellCount * (cellSize + cellGap) - getViewSize());
        if (isReversed) {
            overshootLimit = maxPos;
            minPos = -maxPos;
            maxPos = 0;
        }

        // elastic resistance when dragged past either end
        if (sp > minPos) {
            // Overshoot is eased as fr*(1-exp(-raw/fr)), so it approaches fr without reaching it.
            // For example, with fr 40 a raw overshoot of 40 shows as about 25.3. When friction is
            // 0 the position clamps hard.
            float rawDiff = sp - minPos;
            if (friction != 0) {
                float diff = (float) ((1 - Math.exp((-rawDiff) / fr)) * fr);
                sp = minPos + diff;
            } else {
                sp = minPos;
            }
        }

        if (sp < maxPos) {
            float rawDiff = maxPos - sp;
            if (friction != 0) {
                float diff = (float) ((1 - Math.exp(-rawDiff / fr)) * fr);
                sp = maxPos - diff;
            } else {
                sp = maxPos;
            }
        }

        setScrollPosition(sp);
    }

    private void onDragStart(PixiEvent me) {
        boolean isReversed = reversed && Localization.isRtl;

        dragMoved = false;
        // A press during a running animation catches the list at once as a drag, without waiting
        // for the slop, and keeps the earlier cell bounds.
        dragging = ticker.isRunning();
        ticker.stop();

        dragStart = new Matrix2(verticalLayout ? me.getLocalX() : me.getLocalY(), verticalLayout ? me.getLocalY() : me.getLocalX());
        dragCurrent = new Matrix2(scrollPosition, 0);

        dragTracker.onDragStart(me);

        if (!dragging) {
            // The snap bounds are the cells visibleCellCount away on each side of the current
            // cell, clamped to valid indices. Reversed mode swaps them, using dragStartCell as the
            // temporary.
            int prevCell = (int) Math.floor(((isReversed ? 1 : -1) * scrollPosition) / (cellSize + cellGap) + 0.99f);
            targetCell = Math.min(prevCell + visibleCellCount, cellCount - 1);
            pendingCell = Math.max(prevCell - visibleCellCount, 0);
            if (isReversed) {
                dragStartCell = pendingCell;
                pendingCell = targetCell;
                targetCell = dragStartCell;
            }
        }

    }


    private void onDragEnd(PixiEvent me) {
        dragTracker.onCancel();

        dragStart = null;
        // A tap without a drag leaves the ticker stopped.
        if (!dragging) {
            if (flickScrolling) {
                scrollStoppedEvent.dispatch(null);
            }
            return;
        }

        dragging = false;
        dragMoved = false;

        // The frame clock is reset here so that the first step's elapsed time counts from the
        // release.
        lastFrameTime = System.currentTimeMillis();
        velocity = dragTracker.computeVelocity();

        // Slow flings are raised to a floor of half the visible span times 2.5/322 per dpi,
        // keeping their sign. For example, one visible cell of pitch 100 gives a floor of about
        // 0.39/dpi, so a gentle release still reaches a boundary.
        float minVelocity = visibleCellCount * (cellSize + cellGap) / 2 * 2.5f / 322f / DeviceInfo.getDensityDpi();
        if (Math.abs(velocity) < minVelocity && Math.abs(velocity) > 0.001) {
            velocity = minVelocity * (velocity > 0 ? 1 : -1);
        }

        ticker.start();
    }

    private float getViewSize() {
        // An override of 0 means the view is exactly one cell long.
        return viewSizeOverride == 0 ? cellSize : viewSizeOverride;
    }

    /**
     * The position is reapplied only once cellSize is known, but the change is signalled either
     * way.
     */
    public void setCurrentCell(int value) {
        if (currentCell == value) return;
        currentCell = value;
        if (cellSize != 0) {
            updatePosition();
        }
        cellChangedEvent.dispatch(null);
    }

    public void setCellGap(float value) {
        if (cellGap == value) return;
        cellGap = value;
    }

    public void setFriction(float value) {
        if (friction == value) return;
        friction = value;
    }

    public void attachTarget(DisplayObjectContainer value) {
        target = value;
        target.getOnMotion().add(motionListener);
    }

    public void detachTarget() {
        if (target == null) return;
        target.getOnMotion().remove(motionListener);
    }

    /**
     * The cell is clamped to [0, cellCount - visibleCellCount]. baseOffset becomes 0 at the start
     * and startOffset at the end, and keeps its previous value in between. For example, cell 2
     * with pitch 100 gives -200 + baseOffset + offset.
     */
    public void updatePosition() {
        boolean isReversed = reversed && Localization.isRtl;

        float cell = currentCell;
        if (cell <= 0) {
            cell = 0;
            baseOffset = 0;
        } else if (cell >= cellCount - visibleCellCount) {
            cell = cellCount - visibleCellCount;
            baseOffset = startOffset;
        }

        float ofs = isReversed ? 1 : -1;

        setScrollPosition(Math.max(0, cell * (cellSize + cellGap)) * ofs + baseOffset + offset);
    }

    /**
     * The target is detached but its reference is kept.
     */
    public void dispose() {
        ticker.onTick.remove(enterFrameListener);
        ticker.stop();
        detachTarget();
    }


    /**
     * Returns -1 if the cell begins before the view, 1 if it ends past the view, and 0 if it fits.
     * Reversed mode lays cells out from the far edge. For example, with position -200, pitch 100
     * and a view of 100, cell 2 gives 0 and cell 3 gives 1.
     */
    public float compareCellToView(float cellIndex) {
        boolean isReversed = reversed && Localization.isRtl;

        float viewSize = getViewSize();
        if (cellIndex == -1) {
            Log2.error("isCellInsideView(), cellIndex is -1");
            return 0;
        }
        float pos = scrollPosition + (cellSize + cellGap) * cellIndex;
        if (isReversed) {
            pos = scrollPosition + viewSize - (cellIndex + 1) * (cellGap + cellSize);
        }

        if (pos < 0) {
            return -1;
        }
        if (pos + cellSize > viewSize) {
            return 1;
        }
        return 0;
    }

    public float getCellSize() {
        return cellSize;
    }


    public float getScrollPosition() {
        return scrollPosition;
    }


    public int getCurrentCell() {
        return currentCell;
    }


    public float getVelocity() {
        return velocity;
    }


    /**
     * Velocity starts from zero, and the step ends once a move would pass this target. A scroll
     * counts as cell-aligned only when scrollToCell set requestedCell first.
     */
    public void animateTo(float sp) {
        animationTarget = sp;
        velocity = 0;
        lastFrameTime = System.currentTimeMillis();
        ticker.start();
        ScrollStartEvent pe = new ScrollStartEvent();
        pe.cellAligned = requestedCell != -1;
        scrollStartedEvent.dispatch(pe);
    }


    /**
     * Animates by the smallest shift that brings the cell into view, plus a half-cell margin
     * except for the first and last cells. For example, with position 0, a view of 300, size 100
     * and cell 3 of 10, the shift is 300+100+50-300 = 150, so the target is -150.
     */
    public void scrollToCell(int cellIndex) {
        boolean isReversed = reversed && Localization.isRtl;

        float viewSize = getViewSize();
        float edgeOffset = cellSize / 2;
        if (cellIndex == 0 || cellIndex == cellCount - 1) {
            edgeOffset = 0;
        }
        float pos = scrollPosition + (cellSize + cellGap) * cellIndex;
        if (isReversed) {
            pos = scrollPosition + viewSize - (cellIndex + 1) * (cellGap + cellSize);
        }
        float ofs = 0;
        if (pos + cellSize + edgeOffset > viewSize) {
            ofs = pos + cellSize + edgeOffset - viewSize;
        } else if (pos - edgeOffset < 0) {
            ofs = pos - edgeOffset;
        }

        requestedCell = cellIndex;

        animateTo(scrollPosition - ofs);
    }


    public void scrollToPage(int pageNumber) {
        scrollToCell(pageNumber * visibleCellCount);
    }


    /**
     * None of these setters repositions anything; the new value is read by the next
     * updatePosition, drag or animation step.
     */
    public void setCellCount(int value) {
        if (cellCount == value) return;
        cellCount = value;
    }


    public void setCellSize(float value) {
        if (cellSize == value) return;
        cellSize = value;
    }


    public float getOffset() {
        return offset;
    }

    public void setOffset(float value) {
        if (offset == value) return;
        offset = value;
        updatePosition();
    }

    /**
     * The stored value becomes baseOffset only when updatePosition clamps the current cell to the
     * end range.
     */
    public void setBaseOffset(float value) {
        if (startOffset == value) return;
        startOffset = value;
    }


    public void setOrientation(int value) {
        if (Assertions.equal(orientation, value)) return;
        orientation = value;
        verticalLayout = !Assertions.equal(value, 1);
        dragTracker.setAxisMode(value);
    }

    public void setVisibleCellCount(int value) {
        if (visibleCellCount == value) return;
        visibleCellCount = value;
    }

    public void setViewSizeOverride(float value) {
        if (viewSizeOverride == value) return;
        viewSizeOverride = value;
    }

    /**
     * Every movement path goes through here, so scrollChangedEvent fires only on a real change.
     */
    public void setScrollPosition(float value) {
        if (scrollPosition == value) return;
        scrollPosition = value;
        scrollChangedEvent.dispatch(null);
    }
}
