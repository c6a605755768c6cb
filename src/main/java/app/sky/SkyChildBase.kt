/*
 * The base for display objects placed inside a sky layer. It reads the model and landscape context
 * through the owning SkyLayerBase. It subscribes to the model's change events only while its
 * content is visible, and passes each event to onDeltaEvent, which does nothing unless a subclass
 * overrides it.
 */
package app.sky

import app.landscape4.LandscapeContext
import app.sky2.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject

open class SkyChildBase(protected var sky: SkyLayerBase) : ValidatedDisplayObject() {
    private var contentVisible = false


    private val listener = object : EventListener<DeltaEvent> {

        override fun onEvent(e: DeltaEvent?) {
            this@SkyChildBase.onDeltaEvent(e as DeltaEvent)
        }
    }

    protected open fun onDeltaEvent(e: DeltaEvent) {
        //do nothing
    }

    /**
     * Gives each ValidatedDisplayObject child this object's full width and height at origin zero.
     */
    protected fun applyBounds() {
        for (child in children) {
            if (child !is ValidatedDisplayObject) continue
            child.setBounds(0f, 0f, width, height)
        }
    }

    /**
     * The JvmName keeps the property getter from clashing with the explicit getLandscapeContext
     * function on the JVM.
     */
    @get:JvmName("landscapeContextValue")
    val landscapeContext: LandscapeContext
        get() = skyModel.landscapeContext

    /**
     * Renamed for the same reason: getSkyModel is declared explicitly below.
     */
    @get:JvmName("skyModelValue")
    val skyModel: SkyModel
        get() = sky.skyModel

    fun getLandscapeContext(): LandscapeContext = landscapeContext

    fun getSkyModel(): SkyModel = skyModel

    override var isContentVisible: Boolean
        get() = super.isContentVisible
        set(value) {
            // This guard stops the listener from being added twice or removed when it was never
            // added.
            if (contentVisible == value) return
            super.isContentVisible = value
            contentVisible = value
            if (value) {
                skyModel.changeEvent.add(listener)
            } else {
                skyModel.changeEvent.remove(listener)
            }
        }
}
