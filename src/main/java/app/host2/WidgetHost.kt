/*
 * Holds shared widget state: a property map, font styles, scale, display mode, a change dispatcher
 * and a controller. The controller is built by createController inside init, so a subclass
 * override runs before that subclass's own fields are initialized.
 */
package app.host2

import app.config2.DensityBuckets
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Stage

open class WidgetHost(stage: Stage) {

    val changeEvent = EventDispatcher<Event>()

    var controller: HostEvents? = null
        private set

    /**
     * The focus manager is the host's controller (UiManager makes a FocusManager).
     */
    val focusManager: HostEvents?
        get() = controller
    var properties = HashMap<String, Any?>()
    var fontStyles: WidgetFonts? = null
    @JvmField var scale: Float = 1f

    /**
     * Host display mode, 2 by default.
     */
    var mode: Int = 2
        private set

    /**
     * Changes only the mode; unlike setMode, scale keeps its current value.
     */
    fun setModeValue(newMode: Int){
        mode = newMode
    }

    init {
        controller = createController()
    }

    /**
     * Calls reset, not dispose, on the controller before dropping it, so afterwards controller and
     * focusManager both read null.
     */
    open fun dispose() {
        controller?.reset()
        controller = null
    }

    protected open fun createController(): HostEvents {
        return HostEvents(this)
    }


    /**
     * The base getters ignore the key and return null or 0; subclasses supply real values.
     */
    open fun getProperty(key: String): Any? {
        return null
    }

    open fun getFloatProperty(key: String?): Float {
        return 0f
    }

    open fun getIntProperty(key: String?): Int {
        return 0
    }

    open fun fireChangeEvent() {
        changeEvent.dispatch(null)
    }

    /**
     * Scale follows the density bucket for the new mode, for example returning to the default mode
     * 2 recomputes scale for 2.
     */
    open fun setMode(newMode: Int) {
        mode = newMode
        scale = DensityBuckets.instance.scaleFor(newMode)
    }

}
