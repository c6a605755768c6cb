/*
 * A Task2 that finishes after a fixed delay. doStart records the start time and starts a
 * PeriodicTimer. Its first tick puts the elapsed time in the label and calls done. doFinish then
 * stops the timer and detaches the listener.
 */
package rs.lib.task

import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

class DebugDelayTask(val millis:Long): Task2() {
    private val timerListener: EventListener<Event>
    private var startTime = 0L
    /**
     * The arguments are the delay in milliseconds and the tick count.
     */
    private val timer = PeriodicTimer(millis, 1)

    init {
        timerListener = EventListener<Event> {
            // The elapsed time is measured on the wall clock, so it can be a little more than
            // millis.
            val time = System.currentTimeMillis() - startTime
            label = "debug, time=${time}/${millis}"
            done()
        }
        timer.onTick.add(timerListener)
        progressable = true
    }

    override fun doStart() {
        startTime = System.currentTimeMillis()
        timer.start()
    }

    protected override fun doFinish(e: TaskEvent) {
        this.timer.stop()
        this.timer.onTick.remove(timerListener)
    }

    override fun toString(): String {
        return super.toString() + ", millis=${millis}"
    }

}
