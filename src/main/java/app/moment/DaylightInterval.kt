package app.moment

/**
 * The daylight part of one local day, in hours from the local day start (sunrise to sunset).
 */
class DaylightInterval(private val start: Double, private val end: Double) {
    fun getStart(): Double = start

    fun getEnd(): Double = end

    override fun toString(): String = "start=$start, end=$end"
}
