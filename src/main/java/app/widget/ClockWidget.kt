/*
 * Shows how old the current weather is and keeps that text fresh with a timer: each update writes
 * the age text and reschedules the timer, and each tick asks the host to update when idle and then
 * reschedules again.
 */
package app.widget

import android.widget.RemoteViews
import app.datetime.PeriodicTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import weather.WeatherFormatter
import yo.app.R
import yo.widget.WidgetController

class ClockWidget(host: WidgetController): WidgetBase(host) {
    private val timeEvent: EventListener<Event> = fromLambda {
        host.updateIfIdle()
        scheduleNextTick()
    }
    private val ticker = PeriodicTimer(1000L)

    override fun onStart() {
        ticker.event.removeListener(timeEvent)
        ticker.stop()
    }

    override fun onStop() {
        ticker.event.addListener(timeEvent)
    }

    override fun onUpdate(views: RemoteViews?) {
        updateTimeText(views)
        scheduleNextTick()

    }

    private fun updateTimeText(views: RemoteViews?) {
        views ?: return
        val holder = controller.widgetHolder
        val weather = holder.modelTask.weather
        views.setTextViewText(R.id.update_time, WeatherFormatter.formatAge(weather.updateTime.value))
    }

    private fun scheduleNextTick() {
        val weather = controller.widgetHolder.modelTask.weather
        // Stopped first so that, when no age is known (-1), no earlier schedule keeps running.
        ticker.stop()
        val age = WeatherFormatter.ageMinutes(weather)
        if (age == -1L) {
            return
        }

        // The next tick lands just after the value passes the next multiple of 60: an age of 125
        // gives 125 % 60 = 5 and a period of (60 - 5 + 1) * 1000 = 56000 ms.
        val delaySeconds = age % 60
        ticker.period = (60 - delaySeconds + 1) * 1000L
        ticker.start()
    }

}
