/*
 * Turns motion events on a display container into tap callbacks. attach registers a single
 * listener on the container's onMotion signal and stores the handler. handleMotion tracks one
 * gesture at a time through the dragged flag: type 0 resets it, a stopped type 2 event sets it,
 * and type 1 checks it before dispatching. detach removes the listener and requires an earlier
 * attach.
 */
package app.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.RsMotionEvent

class TapListener {
    private lateinit var target: DisplayObjectContainer
    private lateinit var handler: TapHandler
    private var dragged = false
    private var added = false
    /**
     * Kept in one field so that detach removes exactly the instance attach added. A null event
     * would fail the cast.
     */
    private val motionListener: EventListener<RsMotionEvent> = EventListener<RsMotionEvent>(fun(event: RsMotionEvent?) {
        handleMotion(event as RsMotionEvent)
    })
    @JvmField
    var propagate = true

    private fun dispatchTap(event: RsMotionEvent?) {
        handler.handle(event)
    }

    private fun handleMotion(event: RsMotionEvent) {
        // Every event is marked as bubbling first, so only the tap branch below can turn bubbling
        // off.
        event.bubbles = true
        when (event.type) {
            // Starts a new gesture
            0 -> {
                Matrix2(event.localX, event.localY)
                dragged = false
            }
            // Dispatches a tap unless the gesture was dragged
            1 -> {
                if (!dragged) {
                    if (propagate) {
                        event.bubbles = false
                    }
                    dispatchTap(event)
                }
            }
            // Marks the gesture as dragged
            2 -> if (event.isStopped) {
                dragged = true
            }
        }
    }

    /**
     * target and handler are lateinit and are set only here.
     */
    fun attach(dob: DisplayObjectContainer, handler: TapHandler) {
        target = dob
        target.onMotion.add(motionListener)
        this.handler = handler
        added = true
    }

    val isAdded: Boolean
        get() = added

    /**
     * Throws if attach was never called; added is cleared afterwards, so a second detach also
     * throws.
     */
    fun detach() {
        if (!added) throw RuntimeException("TapListener is not added yet")
        target.onMotion.remove(motionListener)
        added = false
    }

    interface TapHandler {
        fun handle(event: RsMotionEvent?)
    }
}
