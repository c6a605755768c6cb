package app.config2

/**
 * A request for the server's information about a location: by id, or else by coordinates.
 */
class CommentLink(@JvmField var locationId: String? = null) {
    @JvmField
    var latitude: Float = Float.NaN

    @JvmField
    var longitude: Float = Float.NaN

    /** The request is made in the background (the server may treat it as less urgent). */
    @JvmField
    var isBackground: Boolean = false

    /** Bypass every cache. */
    @JvmField
    var noCache: Boolean = false

    /** The client's item the request is for (sent as "citem"). */
    @JvmField
    var clientItem: String? = null

    val hasCoordinates: Boolean
        get() = !latitude.isNaN() && !longitude.isNaN()

    fun setCoordinates(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun toString(): String {
        return "locationId=$locationId, lat=$latitude, lon=$longitude, background=$isBackground, noCache=$noCache, clientItem=$clientItem"
    }
}
