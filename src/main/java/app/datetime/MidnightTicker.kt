/*
 * Dispatches dayChanged whenever the local day of a Moment differs from the last one seen. update
 * runs at construction, on every moment change and on every timer tick. Each run re-arms the timer
 * for just past the next midnight, but only while the moment is live, and then compares the
 * trimmed day start with lastDayStart. dispose detaches both listeners and stops the timer.
 */
package app.datetime

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment

class MidnightTicker internal constructor(private val moment: Moment) {

    @JvmField
    var dayChanged = EventDispatcher<Any>()
    private val momentListener = object : EventListener<Event> {
        // The moment dispatches its change without an event object.
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val tickListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            update()
        }
    }

    private val timer = PeriodicTimer(1000)


    /**
     * Starts at 0, so the update in init dispatches unless the trimmed day start is itself 0.
     */
    private var lastDayStart: Long = 0

    init {
        moment.onChange.add(momentListener)
        timer.onTick.add(tickListener)
        update()
    }

    // One second past the next local midnight.
    private fun millisUntilNextDay(now: Long): Long {
        val startOfDay: Long = TimeUtils.startOfDay(now)
        // 86400000 ms is one day, and the extra 1000 ms lands the tick past midnight. For example,
        // with now at 23:59:00 the delay is 60000 + 1000 = 61000 ms.
        return startOfDay + 86400000L + 1000 - now
    }

    private fun scheduleTimer(now: Long) {
        timer.stop()
        // When the moment is not live, no timer runs, and only moment changes trigger update.
        if (!moment.isLive()) {
            return
        }
        timer.delay = millisUntilNextDay(now)
        timer.start()
    }

    private fun update() {
        val now = moment.getCurrentLocalTime()
        scheduleTimer(now)
        val dayStart = TimeUtils.trimToDay(now)
        if (lastDayStart == dayStart) {
            return
        }
        lastDayStart = dayStart
        dayChanged.dispatch(null)
    }

    /**
     * Removes the listeners and stops the timer.
     */
    fun dispose() {
        moment.onChange.remove(momentListener)
        timer.onTick.remove(tickListener)
        timer.stop()
    }

}
