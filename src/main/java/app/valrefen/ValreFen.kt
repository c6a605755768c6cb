package app.valrefen

import kotlin.math.abs

/**
 * A temperature leap: the forecast temperature at [time] against the one a day earlier at
 * [previousTime] (GMT millis, degrees Celsius).
 */
class ValreFen(time: Long, temperature: Float, previousTime: Long, previousTemperature: Float) {
    private val leapTime = time
    private val leapTemperature = temperature
    private val prevTime = previousTime
    private val prevTemperature = previousTemperature

    fun getTime(): Long = leapTime

    fun getTemperature(): Float = leapTemperature

    fun getPreviousTime(): Long = prevTime

    fun getPreviousTemperature(): Float = prevTemperature

    /**
     * Size of the leap, always positive.
     */
    fun getTemperatureDelta(): Float = abs(leapTemperature - prevTemperature)

    fun isWarming(): Boolean = leapTemperature > prevTemperature

    override fun toString(): String =
        "ValreFen(time=$leapTime, temperature=$leapTemperature, previousTime=$prevTime, previousTemperature=$prevTemperature)"
}
