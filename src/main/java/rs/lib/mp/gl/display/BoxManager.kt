/*
 * Gathers invalidated ValidatedDisplayObject boxes into one scheduled pass that validates the
 * outermost validated ancestor of each pending box, then its validated descendants top-down.
 * invalidate adds the box to a lazily created set and schedules the task. The task takes that set,
 * resets the field and drains the set, and every box it validates is removed so each subtree is
 * handled once. stop steps the task once and then drops it.
 */
package rs.lib.mp.gl.display

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.config2.Task2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.thread.ScheduledTask

open class BoxManager(protected val stage: Stage) {
    private var validateTask: ScheduledTask? = null
    private var pendingBoxes: HashSet<ValidatedDisplayObject>? = null

    /**
     * Climbs parents while they are ValidatedDisplayObject and returns the highest one; a box
     * without such a parent returns itself.
     */
    private fun findRootBox(box: ValidatedDisplayObject): ValidatedDisplayObject {
        var current: DisplayObjectContainer? = box
        var result: ValidatedDisplayObject = box
        while (current != null) {
            current = current.parent
            if (current !is ValidatedDisplayObject) {
                break
            }
            result = current
        }
        return result
    }

    private val validateThread = object : Task2 {
        override fun run() {
            if (!stage.threadController.isRunning) {
                throw RuntimeException("Bad thread")
            }
            val boxes = pendingBoxes ?: return
            // Reset before draining, so invalidations raised during validation go into a fresh set
            // and a new run.
            pendingBoxes = null
            val startCount = boxes.size
            // Caps the pass at 200 root validations and reports once more than startCount + 30
            // have run; with 5 pending boxes, reports start at the 36th.
            var count = 200
            while (boxes.isNotEmpty()) {
                val box = boxes.iterator().next()
                boxes.remove(box)
                val rootBox = findRootBox(box)
                validateBox(boxes, rootBox)
                count--
                val validatedCount = 200 - count
                if (validatedCount > 30 + startCount) {
                    ErrorReporter.report(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=$validatedCount, startCount=$startCount"))
                }
                if (count == 0) {
                    ErrorReporter.report(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after 200" + " attempts, terminated"))
                    break
                }
            }
        }
    }

    private fun validateBox(boxes: HashSet<ValidatedDisplayObject>, box: ValidatedDisplayObject) {
        // Removing it here stops the outer loop from validating a box again that was already
        // reached through its root.
        boxes.remove(box)
        val t = Dispatcher.currentTime()
        // A disposed, hidden or off-stage box returns before its children loop, so its subtree is
        // skipped too.
        if (box.isDisposed) return
        if (!box.isContentVisible) return
        if (!box.isOnStage) return
        box.validate()
        if (DebugFlags.logSlowBoxes) {
            val d = Dispatcher.currentTime() - t
            if (d > 0f) {
                Log2.debug("box.validate(), name=$box $d")
            }
        }
        val n = box.children.size
        for (i in 0 until n) {
            val child = box.getChildAt(i)
            if (child is ValidatedDisplayObject) {
                validateBox(boxes, child)
            }
        }
    }

    fun stop() {
        if (validateTask != null) {
            validateTask!!.onStep()
        }
        validateTask = null
    }

    fun invalidate(box: ValidatedDisplayObject) {
        stage.threadController.runPending()
        if (validateTask == null) {
            validateTask = ScheduledTask(validateThread, "RsBoxManager.validateAllBoxes()")
        }
        if (pendingBoxes == null) {
            pendingBoxes = HashSet()
        }
        pendingBoxes!!.add(box)
        // Scheduling while a run is pending does nothing, so many invalidations in a row lead to a
        // single validation pass.
        validateTask!!.scheduleRun()
    }
}
