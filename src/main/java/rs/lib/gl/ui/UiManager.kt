/*
 * Hosts UI controls on a stage, supplying a FocusManager as controller, typed property lookups and
 * batched validation. scheduleValidate queues each control once and asks a ScheduledTask to run
 * validateTask. That run takes the whole queue and validates the subtree under the outermost
 * UiControl ancestor of the first queued control. It removes every visited control from the queue
 * and repeats until the queue is empty or 200 rounds have passed.
 */
package rs.lib.gl.ui

import app.config2.Log2
import app.config2.DensityBuckets
import app.config2.ErrorReporter
import core.RunnableTask
import app.host2.HostEvents
import app.host2.WidgetHost
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.thread.ScheduledTask

class UiManager(stage: Stage) : WidgetHost(stage) {

    var controlsToValidate: ArrayList<UiControl>? = null
    private var validateThread: ScheduledTask? = null

    override fun dispose() {
        var thread = validateThread
        if (thread != null) {
            thread.onStep()
        }
        validateThread = null
        val list = controlsToValidate
        if (list != null) {
            // Once the queue is nulled, a validateTask run arriving later returns at once.
            list.clear()
        }
        controlsToValidate = null
        super.dispose()
    }

    override fun createController(): HostEvents {
        return FocusManager(this)
    }


    override fun getFloatProperty(name: String?): Float {
        // A null name or a non-Float value gives NaN, but a missing property gives 1f.
        if (name == null) return Float.NaN
        val v = getProperty(name) ?: return 1f
        if (v is Float) return v
        return Float.NaN
    }

    override fun getIntProperty(name: String?): Int {
        if (name == null) return -1
        val v = getProperty(name)
        if (v is Int) return v
        return -1
    }

    override fun getProperty(key: String): Any? {
        return properties[key]
    }

    override fun fireChangeEvent() {
        changeEvent.dispatch(null)
    }

    override fun setMode(i: Int) {
        setModeValue(i)
        scale = DensityBuckets.instance.scaleFor(i)
    }

    /**
     * Queues the control for validation and schedules the validation task
     */
    fun scheduleValidate(control: UiControl) {
        if (validateThread === null) {
            validateThread = ScheduledTask(validateTask, "RsControl.validateAllControls(), thread=" + Thread.currentThread())
        }
        var list = controlsToValidate
        if (list === null) {
            list = ArrayList<UiControl>()
            controlsToValidate = list
        }
        // A control already queued is not added twice and triggers no new scheduleRun.
        if (list!!.indexOf(control) != -1) {
            return
        }
        list!!.add(control)
        validateThread!!.scheduleRun()
    }

    private val validateTask: RunnableTask = object : RunnableTask() {
        override fun run() {
            var controlList = controlsToValidate ?: return
            // The queue is detached first, so controls scheduled during validation go into a fresh
            // list with its own run.
            controlsToValidate = null
            var count = 200
            if (controlList!!.size == 0) {
                return
            }
            var log = false
            while (true) {
                val first = controlList[0]
                val control = findTopControl(first)
                validateControlTree(controlList, control)
                if (controlList!!.size == 0) {
                    break
                }
                // count drops by one each round. From round 20 (count 180) on, each round logs a
                // warning and enables the final log line.
                if (--count <= 200 - 20) {
                    log = true
                    Log2.warning("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - count))
                }
                // After 200 rounds the loop stops, and whatever remains in the detached list is
                // left unvalidated.
                if (count == 0) {
                    ErrorReporter.instance.report(IllegalStateException("Infinite loop, terminated"))
                    break
                }
            }
            if (log) {
                Log2.log("validateAllControls done")
            }
        }
    }

    /**
     * Finds the top control for the given control
     */
    private fun findTopControl(h: UiControl): UiControl {
        var d: DisplayObjectContainer? = h
        var h1: UiControl = h
        while (d != null) {
            // This climbs while each parent is a UiControl. For example, control C inside
            // UiControl B inside a plain container A returns B.
            d = d.parent

            d = d as? UiControl
            h1 = d ?: return h1
        }
        return h1
    }

    private fun validateControlTree(list: ArrayList<UiControl>, h: UiControl?) {
        val i = list.indexOf(h)
        if (i != -1) {
            // Removing the control here means a queued control validated inside an ancestor's
            // subtree needs no round of its own.
            list.removeAt(i)
        }
        if (h == null) {
            Log2.error("RsControl.validateControlTree(), control is null")
            return
        }

        // A disposed control stops the walk for its whole subtree.
        if (h.isDisposed()) return
        val t0 = System.currentTimeMillis()
        h.validate()
        val n = h.children.size
        for (i in 0 until n) {
            var c = h.children.get(i)
            // Parents validate before children, depth first, and children that are not UiControl
            // are not descended into.
            if (c is UiControl) {
                validateControlTree(list, c)
            }
        }
    }
}
