/*
 * Routes pointer events from the stage to display objects. For a pointer that pressed on an
 * object, handleEvent keeps sending that pointer's events to the same object. Otherwise it
 * hit-tests the stage to find the topmost interactive object under the point. dispatchEvent then
 * measures the drag distance from the press, publishes the event on events and bubbles it up
 * through interactive ancestors. pressedTarget, pointerId and dragStart together describe the
 * single press being tracked, and they are cleared when that press ends.
 */
package rs.lib.mp.pixi

import app.device.DeviceInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import kotlin.math.abs

open class PointerDispatcher(private val stage: Stage) {
    val events = EventDispatcher<Event>()
    /**
     * The object that received the current press. Later events from the same pointer go here even
     * after the pointer moves off it.
     */
    private var pressedTarget: DisplayObject? = null
    /**
     * -1 means no press is being tracked.
     */
    private var pointerId = -1
    private var dragStart: Matrix2? = null

    /**
     * True when the target or any visible descendant contains the point. An invisible object's
     * whole subtree is skipped.
     */
    private fun isHitInSubtree(target: DisplayObject?, gcx: Float, gcy: Float): Boolean {
        if (target == null) return false
        if (!target.isVisible) return false
        if (isPointHit(target, gcx, gcy)) return true
        if (target !is DisplayObjectContainer) return false
        for (i in 0 until target.children.size) {
            if (isHitInSubtree(target.getChildAt(i), gcx, gcy)) return true
        }
        return false
    }

    private fun dispatchEvent(target: DisplayObject, rsEvent: PixiEvent) {
        // A press stores its local position as the drag origin, and later events are measured
        // against it. With a touchSlop of 8, a move of dx = 10, dy = 3 sets isCaptured but leaves
        // isCancelled false.
        if (rsEvent.isPress) {
            val start = Matrix2(rsEvent.localX, rsEvent.localY)
            dragStart = start
            rsEvent.dispatchTo(start)
        } else {
            val dragStart = dragStart
            if (dragStart != null) {
                val dx = rsEvent.localX - dragStart.x
                val dy = rsEvent.localY - dragStart.y
                rsEvent.isCaptured = abs(dx) > DeviceInfo.touchSlop
                rsEvent.isCancelled = abs(dy) > DeviceInfo.touchSlop
            }
        }
        rsEvent.target = target
        events.dispatch(rsEvent)
        var container: DisplayObject? = target
        // Walks from the target up to the root. Each interactive container has bubbles reset to
        // false before its motion call, so the walk reaches the parent only if that motion sets
        // bubbles back to true.
        while (container != null) {
            if (container.isInteractive) {
                rsEvent.bubbles = false
                rsEvent.target = container
                container.isHit = isHitInSubtree(container, rsEvent.localX, rsEvent.localY)
                container.motion(rsEvent)
                if (!rsEvent.bubbles) break
            }
            container = container.parent
        }
        // The drag origin is dropped when the touch ends, so every move until then is measured
        // against the press.
        if (rsEvent.isTouchEnd) dragStart = null
    }

    private fun findHitTarget(target: DisplayObject, gcx: Float, gcy: Float, preciseHitTest: Boolean): DisplayObject? {
        if (!target.isVisible) return null

        if (target is DisplayObjectContainer) {
            // Children are tried from last to first, so a hit on a later child wins over its
            // earlier siblings.
            for (i in target.children.size - 1 downTo 0) {
                val nextTarget = target.getChildAt(i)
                // Inside an interactive container other than the stage, precise testing is turned
                // on for every descendant. This lets plain TextureQuads become hit targets, and
                // handleEvent then climbs from such a quad to its interactive ancestor.
                val preciseHit = target.isInteractive && target !== stage || preciseHitTest
                val child = findHitTarget(nextTarget, gcx, gcy, preciseHit)
                if (child != null) return child
            }
        }

        // A non-interactive object can be a candidate only when it is a TextureQuad tested
        // precisely.
        if (!target.isInteractive && (!preciseHitTest || target !is TextureQuad)) return null

        if (!isPointHit(target, gcx, gcy)) return null
        return target
    }

    private fun isPointHit(target: DisplayObject, gcx: Float, gcy: Float): Boolean {
        if (!target.wantHitTest()) return false
        val wt = target.worldTransform
        val a = wt[0]
        val b = wt[1]
        val tx = wt[2]
        val c = wt[3]
        val d = wt[4]
        val ty = wt[5]
        // Inverts the affine world transform (x' = a*x + b*y + tx, y' = c*x + d*y + ty) to turn
        // the global point into local coordinates. For example, with a = d = 2, b = c = 0, tx = 10
        // and ty = 0, global (30, 4) maps to local (10, 2).
        val detInv = 1f / (a * d + -c * b)
        return target.hitTest(d * detInv * gcx - b * detInv * gcy + (b * ty - d * tx) * detInv, a * detInv * gcy - c * detInv * gcx + (-ty * a + tx * c) * detInv)
    }

    fun findTargetAt(gcx: Float, gcy: Float): DisplayObject? {
        return findHitTarget(stage, gcx, gcy, false)
    }

    fun handleEvent(rsEvent: PixiEvent, time: Long) {
        val eventType = rsEvent.type
        val actionIndex = rsEvent.getActionIndex()
        // True only while a press is tracked and this event's acting pointer is the one that
        // started it. Events from a second finger fail this test.
        val samePointer = this.pointerId != -1 && rsEvent.findPointerIndex(this.pointerId) == actionIndex
        // PRESS and POINTER_DOWN start a press, UP, CANCEL and POINTER_UP end it
        if (eventType != PixiEvent.PRESS && eventType != PixiEvent.POINTER_DOWN) {
            val pressed = this.pressedTarget
            // If the pressed object has left the stage, the rest of the gesture goes to the stage.
            if (pressed != null && !pressed.isOnStage) this.pressedTarget = stage
            val target = this.pressedTarget
            if (target != null && samePointer) {
                rsEvent.target = target
                dispatchEvent(target, rsEvent)
                // These event types end the gesture, so tracking is cleared and the next press
                // starts fresh.
                if (eventType == PixiEvent.UP || eventType == PixiEvent.CANCEL || eventType == PixiEvent.POINTER_UP) {
                    this.pressedTarget = null
                    this.pointerId = -1
                }
                return
            }
        }
        var target = findTargetAt(rsEvent.localX, rsEvent.localY)
        // The hit may land on a non-interactive object. The loop climbs to the nearest interactive
        // ancestor, and the stage is used when none exists.
        while (target != null && !target.isInteractive) {
            target = target.parent
        }
        if (target == null) target = stage

        if (eventType == PixiEvent.PRESS || eventType == PixiEvent.POINTER_DOWN) {
            this.pressedTarget = target
            // Stores the id of the event's pointer at index 0.
            this.pointerId = rsEvent.getPointerId(0)
            target.isHit = true
        }

        // With no tracked press, the event is dispatched only when it falls on the stage itself.
        // While another pointer's press is tracked, the event goes to the pressed object rather
        // than to the object that was hit.
        val dispatchTarget = this.pressedTarget
        if (dispatchTarget != null || target === stage) {
            dispatchEvent(dispatchTarget ?: target, rsEvent)
        }
    }
}
