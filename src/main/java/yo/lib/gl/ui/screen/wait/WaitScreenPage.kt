/*
 * Base for content shown inside a WaitScreen, with an attach and detach lifecycle guarded by
 * isAttached and subclass hooks for attach, detach and task changes. The isComplete flag starts
 * true and dispatches onCompleteChange only when its value changes, which lets the screen gate its
 * own completeness on the page.
 */
package yo.lib.gl.ui.screen.wait

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.task2.Task2

open class WaitScreenPage(@JvmField protected var screen: WaitScreen) : ValidatedDisplayObject() {

    var isAttached = false
        protected set
    var isComplete = true
        set(complete) {
            if (field == complete) return
            field = complete
            onCompleteChange.dispatch(null)
        }
    var onCompleteChange: EventDispatcher<Any?> = EventDispatcher()

    fun attach() {
        if (isAttached) throw IllegalStateException("Already attached")
        doAttach()
        isAttached = true
    }

    protected open fun doAttach() {
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        doDetach()
    }

    protected open fun doDetach() {
    }

    protected open fun doTaskChange(task: Task2?, prevTask: Task2?) {
    }

    fun onTaskChange(task: Task2?, prevTask: Task2?) {
        doTaskChange(task, prevTask)
    }
}
