/*
 * Change flags gathered for one MomentModel validation pass; `all` comes from MomentDelta. Callers
 * set the boolean flags, and timeRange keeps the location's pending updates. astroChanged and
 * locationDelta expose these through MomentDelta, and locationDelta is null until a location
 * update is recorded.
 */
package app.moment

import app.location.PendingUpdates

class DeltaFlags : MomentDelta() {

    @JvmField
    var timeRange: PendingUpdates? = null

    @JvmField
    var moment = false

    @JvmField
    var weather = false

    @JvmField
    var astro = false

    @JvmField
    var day = false

    override val astroChanged: Boolean
        get() = astro

    override val locationDelta: MomentDelta.LocationChanges?
        get() {
            val updates = timeRange ?: return null
            return MomentDelta.LocationChanges(updates.allChanged, updates.infoChanged)
        }

    /**
     * Prints all and the four boolean flags; timeRange is not included.
     */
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
