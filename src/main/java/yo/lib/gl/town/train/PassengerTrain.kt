package yo.lib.gl.town.train

/**
 * A passenger train; passengerDensity (0..1) is how full it is, so how many people get off at
 * the station.
 */
class PassengerTrain(x1: Float, x2: Float, z: Float) : Train(x1, x2, z) {
    private var passengerDensity = Math.random().toFloat()

    fun getPassengerDensity(): Float = passengerDensity

    fun setPassengerDensity(value: Float) {
        passengerDensity = Math.max(0f, Math.min(1f, value))
    }
}
