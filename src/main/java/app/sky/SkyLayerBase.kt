/*
 * The root of a sky. It owns a SkyModel created from the landscape context and disposes of it with
 * the layer. The layer listens to the model's change events only while its content is visible, so
 * subclasses see deltas only between being shown and being hidden.
 */
package app.sky

import app.landscape4.LandscapeContext
import app.sky2.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject

open class SkyLayerBase(private val landscapeContext: LandscapeContext) : ValidatedDisplayObject() {
    private var contentVisible = false
    /**
     * This is set before any subclass init runs, so subclasses can use skyModel while being
     * constructed.
     */
    val skyModel: SkyModel = SkyModel(landscapeContext)

    private val listener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            this@SkyLayerBase.onDeltaEvent(e as DeltaEvent)
        }
    }

    protected open fun onDeltaEvent(e: DeltaEvent) {
        // The base version throws, so a subclass whose content becomes visible must override this.
        throw java.lang.NullPointerException()
    }

    protected fun applyBounds() {
        for (child in children) {
            if (child !is ValidatedDisplayObject) continue
            child.setBounds(0f, 0f, width, height)
        }
    }

    override fun doDispose() {
        super.doDispose()
        // The model is disposed after the display object, so children still have a live model
        // while they are torn down.
        skyModel.dispose()
    }

    override var isContentVisible: Boolean
        get() = contentVisible
        set(value) {
            if (contentVisible == value) return
            contentVisible = value
            super.isContentVisible = value
            if (value) {
                skyModel.changeEvent.add(listener)
            } else {
                skyModel.changeEvent.remove(listener)
            }
        }
}
