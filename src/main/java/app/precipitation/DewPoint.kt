/*
 * Computes the dew point from a temperature entity and a humidity entity with the Magnus formula.
 * update leaves the error "notProvided" when either input has an error.
 */
package app.precipitation

import app.data2.FloatEntity
import kotlin.math.ln

class DewPoint(myTemperature: FloatEntity, myHumidity: FloatEntity) : FloatEntity() {

    private val temperature: FloatEntity = myTemperature
    private val humidity: FloatEntity = myHumidity

    private fun computeDewPoint(temperature:Float, humidity:Float): Float {
        val b = 17.271f
        val c = 237.7f
        // Humidity is a fraction. For example, 20 °C at 0.5 gives v = 1.340 - 0.693 = 0.647 and a
        // dew point of about 9.3 °C.
        val v = (temperature * b / (temperature + c) + ln(humidity.toDouble())).toFloat()
        return c * v / (b - v);
    }

    fun update() {
        error = "notProvided"
        if (temperature.error != null) return
        if (humidity.error != null) return
        value = computeDewPoint(temperature.value, humidity.value)
        error = null
        source = temperature.source
    }
}
