/*
 * Batches lambdas to run later on one controller's thread. schedule queues a QueuedCall and posts
 * applyAction once, and apply then drains the queue in passes. Calls queued during a pass land in
 * a fresh list and run in the next pass. remove can skip a call both in the pass now running and
 * in the one still waiting.
 */
package rs.lib.thread

import app.config2.ErrorReporter
import app.config2.Log2

class Deferrer(private var controller: ThreadController?) {
    private var applying = false
    private var applyScheduled = false
    private var disposed = false
    private val applyAction: () -> Unit = {
        applyScheduled = false
        apply()
    }
    private var queue: MutableList<QueuedCall>? = ArrayList()
    private var currentQueue: MutableList<QueuedCall>? = ArrayList()

    /**
     * currentQueue is the list being iterated, so remove can mark its entries done while the pass
     * runs.
     */
    private fun runQueue() {
        val calls = queue
        queue = ArrayList()
        currentQueue = calls
        for (call in calls!!) {
            if (call.done) continue
            call.lambda.invoke()
        }
        currentQueue = ArrayList()
    }

    // Runs queued calls until the queue stays empty, giving up after 120 passes
    private fun apply() {
        applying = true
        var i = 0
        while (queue!!.size != 0) {
            i++
            runQueue()
            // The break comes after pass 121, so i is 121 when the cap is hit. A chain where each
            // call queues one more and that stops after 7 passes ends with i = 7 and the "many
            // steps" report.
            if (i > 120) break
        }
        applying = false
        if (queue!!.size != 0) {
            ErrorReporter.report(IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=${queue!!.size}"))
            runQueue()
            Log2.log("after fix, myQueue.length=${queue!!.size}")
        }
        if (i > 120) {
            ErrorReporter.report(IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$i"))
        } else if (i > 5) {
            ErrorReporter.report(IllegalStateException("Deferrer.apply(), many steps, be careful, n=$i"))
        }
    }

    fun schedule(runnable: () -> Unit, name: String) {
        controller?.runPending()
        val call = QueuedCall(runnable, name)
        queue!!.add(call)
        // While applying, the running while loop will see the new call, so no further post is
        // needed.
        if (applyScheduled || applying) return
        applyScheduled = true
        controller!!.cancelTask(applyAction)
    }

    /** Runs the queued calls now, inside this call. */
    fun flush() {
        if (!applying) apply()
    }

    fun requestApply() {
        controller!!.cancelTask(applyAction)
    }

    fun requestUpdate() = requestApply()

    fun remove(f: () -> Unit) {
        controller?.runPending()

        if (disposed) return
        for (call in currentQueue!!) {
            if (f === call.lambda) {
                call.done = true
                break
            }
        }
        val calls = queue!!
        val i = calls.indexOfFirst { f === it.lambda }
        if (i == -1) {
            return
        }
        calls.removeAt(i)
    }

    fun dispose() {
        disposed = true
        queue!!.clear()
        queue = null
        currentQueue = null
        controller = null
    }

    fun postLater(lambda: () -> Unit) {
        controller!!.cancelTask(lambda)
    }
}
