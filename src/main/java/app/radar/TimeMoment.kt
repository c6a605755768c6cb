package app.radar

import app.datetime.TimeUtils

/**
 * Frame time moment with its formatted label.
 */
class TimeMoment(
    val epochMillis: Long,

    val api: ForecaLocation = ForecaLocation.FORECA_PRECIP_FORECAST,

    @JvmField
    var isNow: Boolean = false,
) {

    val label: String;

    init {
        // Fails at construction if no label can be formatted.
        this.label = checkNotNull(TimeUtils.formatLabel(epochMillis))
    }

    override operator fun equals(other: Any?): Boolean {
        // Comparing with any non-TimeMoment, including null, returns false.
        if (other !is TimeMoment) return false
        return epochMillis == other.epochMillis
    }

    override fun hashCode(): Int {
        // Truncates millis to Int; equal moments still share a hash, but collisions between
        // different moments are possible.
        return epochMillis.toInt()
    }

    override fun toString(): String {
        return "$label, isNow=$isNow"
    }
}
