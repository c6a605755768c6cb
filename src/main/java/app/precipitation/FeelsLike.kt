/*
 * Derives a feels-like temperature. A value supplied in computed wins. Otherwise, 10 °C or below
 * uses wind chill, 20 °C or above uses a heat index, and anything in between keeps the air
 * temperature.
 */
package app.precipitation

import app.data2.FloatEntity
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

class FeelsLike(
    private val temperature: FloatEntity,
    private val humidity: FloatEntity,
    private val wind: Wind
) : FloatEntity() {
    val computed = FloatEntity()
    var feelsLike = Float.NaN

    private fun computeHeatIndex(): Float {
        val t = temperature.value
        val h = humidity.value * 100
        // Cool or dry air keeps the temperature. From 20 to 27 °C, a vapour-pressure formula uses
        // humidity as a fraction. Above that, the Rothfusz regression runs in Fahrenheit; for
        // example, 30 °C at 60 % gives about 91.1 °F, which is 32.8 °C.
        if (t < 20f) return t
        if (h < 40f) return t
        if (t < 27f) {
            val h0 = humidity.value
            val e = (h0 * 6.105 * exp(17.27 * t / (237.7 + t))).toFloat()
            return (0.567 * t + 0.393 * e + 3.94).toFloat()
        }
        val tF = (1.8 * t + 32).toFloat().toDouble()
        val rh = h.toDouble()
        val hF = (2.04901523 * tF - 42.379 +
                10.14333127 * rh -
                0.22475541 * tF * rh -
                6.83783 * 10.0.pow(-3) * tF.pow(2) -
                5.481717 * 10.0.pow(-2) * rh.pow(2) +
                1.22874 * 10.0.pow(-3) * tF.pow(2) * rh +
                8.5282 * 10.0.pow(-4) * tF * rh.pow(2) -
                1.99 * 10.0.pow(-6) * tF.pow(2) * rh.pow(2)).toFloat()
        return ((hF - 32) / 1.8).toFloat()
    }

    private fun computeWindChill(): Float {
        val avgTemperature = temperature.value
        val windGust = wind.gust.value
        // The gust is used when it is present. Speed converts from m/s to km/h; for example, 5 m/s
        // gives 18 km/h, and at 0 °C that yields about -4.9 °C.
        val windSpeedKmh = abs(if (windGust.isNaN()) wind.speed.value else windGust) / 1000 * 3600
        // Wind chill is not applied for wind of 4.8 km/h or less
        if (avgTemperature > 10) return avgTemperature
        if (windSpeedKmh <= 4.8) return avgTemperature
        return (13.12 + 0.6215 * avgTemperature - 11.37 * windSpeedKmh.toDouble().pow(0.16) +
                0.3965 * avgTemperature * windSpeedKmh.toDouble().pow(0.16)).toFloat()
    }

    override fun reset() {
        super.reset()
        computed.reset()
    }

    fun copyFrom(p: FeelsLike) {
        super<FloatEntity>.copyFloatFrom(p)
        computed.copyFloatFrom(p.computed)
    }

    fun update() {
        error = "notProvided"
        value = Float.NaN
        // A computed value replaces the derived one entirely, including its error and source.
        if (computed.hasValue()) {
            value = computed.value
            error = computed.error
            source = computed.source
            return
        }
        if (temperature.error != null) return
        feelsLike = temperature.value
        if (feelsLike <= 10) {
            if (wind.speed.error != null) return
            feelsLike = computeWindChill()
        }
        else if (feelsLike >= 20) {
            if (humidity.error != null) return
            feelsLike = computeHeatIndex()
        }
        value = feelsLike
        error = null
    }
}
