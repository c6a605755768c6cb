/*
 * Subscribes to the landscape context's change events only while its content is visible, and
 * passes each delta to onDeltaEvent(). It unsubscribes when the content is hidden again, so a
 * hidden part receives no deltas.
 */
package yo.lib.mp.gl.landscape.core

import app.assets.AssetManager2
import app.landscape4.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject

/**
 * Forwards landscape context delta events to [onDeltaEvent] while the content is visible.
 */
open class LandscapeContextPart(protected val landscapeContext: LandscapeContext) : ValidatedDisplayObject() {
    val transform: AssetManager2
        get() = checkNotNull(landscapeContext.soundManager)

    override var isContentVisible: Boolean
        get() = super.isContentVisible
        set(value) {
            // Returning early on an unchanged value keeps the listener from being added twice or
            // removed when it was never added.
            if (super.isContentVisible == value) return
            super.isContentVisible = value
            if (value) {
                landscapeContext.onChange.add(contextChangeListener)
            } else {
                landscapeContext.onChange.remove(contextChangeListener)
            }
        }

    private val contextChangeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            onDeltaEvent(event as DeltaEvent)
        }
    }

    /**
     * Override this method to catch context delta changes.
     */
    protected open fun onDeltaEvent(event: DeltaEvent) {
        // The base version throws, so a subclass whose content can become visible needs to
        // override it.
        throw NullPointerException()
    }

}
