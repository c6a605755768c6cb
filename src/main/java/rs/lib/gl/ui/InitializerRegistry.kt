/*
 * Runs setup handlers on UI controls, chosen by the control's exact runtime class and, optionally,
 * its name. addInitializer files handlers under the class name, either as the default or per
 * control name. initControl prefers a name match and falls back to the default. dispose drops the
 * map, so both methods must be called before it.
 */
package rs.lib.gl.ui

import app.host2.WidgetFonts

abstract class InitializerRegistry : WidgetFonts() {
    private var myClassToItem: HashMap<String, InitializerItem>? = HashMap()

    abstract class Initializer {
        abstract fun init(control: UiControl)
    }

    private inner class InitializerItem {
        var defaultHandler: Initializer? = null
        var handlersByName: HashMap<String, Initializer>? = null
    }

    /**
     * Registers a handler for controls of the given class.
     * When controlName is given, the handler is used only for controls with that name.
     */
    @JvmOverloads
    fun addInitializer(handler: Initializer, class1: Class<*>, controlName: String? = null) {
        // Handlers are keyed by the class name, so a handler registered for a superclass is not
        // used for its subclasses.
        val classKey = class1.name
        var item = myClassToItem!![classKey]
        if (item == null) {
            item = InitializerItem()
            myClassToItem!![classKey] = item
        }
        if (controlName != null) {
            var map = item.handlersByName
            if (map == null) {
                map = HashMap()
                item.handlersByName = map
            }
            // A later registration for the same name replaces the earlier one, as happens with the
            // default.
            map[controlName] = handler
        } else {
            item.defaultHandler = handler
        }
    }

    override fun dispose() {
        myClassToItem!!.clear()
        myClassToItem = null
        doDispose()
    }

    /** override this */
    protected abstract fun doDispose()

    fun initControl(c: UiControl) {
        val className = c.javaClass.name
        val item = myClassToItem!![className]
        var handler: Initializer? = null
        if (item != null) {
            val name = c.name
            // A control with a null name, or with no handler for its name, gets the class default;
            // with neither, nothing runs.
            if (name != null) {
                val map = item.handlersByName
                if (map != null) {
                    handler = map[name]
                }
            }
            if (handler == null) {
                handler = item.defaultHandler
            }
        }
        if (handler != null) {
            handler.init(c)
        }
    }
}
