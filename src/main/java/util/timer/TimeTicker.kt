/*
 * Dispatches tickEvent just after each minute boundary by posting tickAction on the main
 * dispatcher and reposting it after every dispatch; stop() cancels the pending post.
 */
package util.timer

import app.config2.Dispatcher
import app.config2.Log2
import app.datetime.TimeUtils
import rs.lib.mp.event.EventDispatcher

class TimeTicker {

    var running = false
        private set

    @JvmField
    val tickEvent = EventDispatcher<Any>()

    private val tickAction: () -> Unit = tick@{
        Log2.debug("TimeTicker", "onTick")

        // A tick that runs after stop() does nothing and is not reposted.
        if (!running) return@tick

        tickEvent.dispatch()

        queueNextTick()
    }

    private fun queueNextTick () {
        var t = System.currentTimeMillis()
        val e = TimeUtils.floorToMinute(t)
        // half a second after the start of the next minute
        t = e + TimeUtils.MINUTE_MS + 500 - t
        Log2.debug("TimeTicker", "queueNextTick: next after $t ms")
        Dispatcher.main().postDelayed(tickAction, t)
    }

    fun start () {
        Log2.debug("TimeTicker", "start")
        check(!running)
        if (running) return
        running = true
        queueNextTick()
    }

    fun stop () {
        Log2.debug("TimeTicker", "stop")
        check(running)
        if (!running) return
        running = false
        // stop pending tick
        Dispatcher.main().cancel(tickAction)
    }

}
