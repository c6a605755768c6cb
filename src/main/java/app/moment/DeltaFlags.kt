package app.moment

import app.location.PendingUpdates

/**
 * Change flags gathered between validations and sent as one DeltaEvent; timeRange is left out of
 * toString.
 */
class DeltaFlags {
    var all = false

    var timeRange: PendingUpdates? = null

    var moment = false

    var weather = false

    var astro = false

    var day = false

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("all=")
        builder.append(this.all)
        builder.append("\n")
        builder.append("weather=")
        builder.append(this.weather)
        builder.append("\n")
        builder.append("moment=")
        builder.append(this.moment)
        builder.append("\n")
        builder.append("astro=")
        builder.append(this.astro)
        builder.append("\n")
        builder.append("day=")
        builder.append(this.day)
        return builder.toString()
    }
}
