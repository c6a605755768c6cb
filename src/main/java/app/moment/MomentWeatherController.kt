package app.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import weather.CurrentWeather
import weather.ForecastInterval

/**
 * Keeps the moment weather equal to the location weather at the moment time: the current
 * weather while the moment is live, otherwise the forecast interval that holds the moment time
 * (the current weather when no interval holds it). Runs on the moment model validation.
 */
class MomentWeatherController(
    private val momentModel: MomentModel,
    private val weather: CurrentWeather
) {
    private var enabled = false
    private var dirty = true
    private var disposed = false
    private var lastSource: CurrentWeather? = null
    private var lastSourceUpdateTime = Long.MIN_VALUE

    private val onMomentChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            invalidate()
        }
    }

    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // The location's weather objects change in place, so the next update copies again.
            lastSource = null
            invalidate()
        }
    }

    fun getWeather(): CurrentWeather = weather

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        val moment = momentModel.moment
        if (value) {
            // The location's weather may have changed in place while disabled: copy it again.
            lastSource = null
            moment.onChange.add(onMomentChange)
            momentModel.location.changeEvent.add(onLocationChange)
            invalidate()
        } else {
            moment.onChange.remove(onMomentChange)
            momentModel.location.changeEvent.remove(onLocationChange)
        }
    }

    /**
     * Marks the weather for recomputation at the next validation of the moment model.
     */
    fun invalidate() {
        if (disposed) return
        dirty = true
        if (enabled) {
            momentModel.getDeltaForUpdate().moment = true
        }
    }

    /**
     * Recomputes the moment weather if something changed since the last run. Called from the
     * moment model validation, before the delta is dispatched.
     */
    fun start() {
        if (disposed || !enabled || !dirty) return
        dirty = false
        update()
    }

    /**
     * Applies changes made to the weather object directly (debug tools): the moment model reports
     * a weather change.
     */
    fun apply() {
        if (disposed) return
        weather.invalidateAndNotify()
        momentModel.getDeltaForUpdate().weather = true
    }

    fun dispose() {
        setEnabled(false)
        disposed = true
        lastSource = null
    }

    private fun update() {
        val source = findSourceWeather()
        if (source == null) {
            if (lastSource == null && !weather.hasWeather) return
            lastSource = null
            lastSourceUpdateTime = Long.MIN_VALUE
            weather.reset()
            weather.invalidateAndNotify()
            momentModel.getDeltaForUpdate().weather = true
            return
        }
        val updateTime = source.updateTime.value
        if (source === lastSource && updateTime == lastSourceUpdateTime) return
        lastSource = source
        lastSourceUpdateTime = updateTime
        weather.copyFrom(source)
        // A forecast interval's weather takes the interval's request ("forecast", "nowcasting")
        // as its source and the forecast's update time, as the HUD's time line reads them.
        val interval = findForecastInterval(momentModel.moment.getGmtMs())
        if (interval != null && interval.weather === source) {
            weather.source = interval.requestId
            weather.updateTime.value = interval.updateTime
        }
        weather.invalidateAndNotify()
        momentModel.getDeltaForUpdate().weather = true
    }

    private fun findSourceWeather(): CurrentWeather? {
        val updater = momentModel.location.updater
        val current = updater.weatherCache.weatherSource
        val moment = momentModel.moment
        if (moment.isLive()) {
            return if (current.hasWeather) current else null
        }
        val interval = findForecastInterval(moment.getGmtMs())
        if (interval != null) return interval.weather
        return if (current.hasWeather) current else null
    }

    private fun findForecastInterval(gmt: Long): ForecastInterval? {
        val intervals = momentModel.location.updater.forecastCache.intervals
        for (interval in intervals) {
            if (gmt >= interval.start && gmt < interval.end) return interval
        }
        return null
    }
}
