package app.location

class LocationPoint {

    @JvmField
    var current: Boolean = false

    private var home: Boolean = false

    @JvmField
    var label: String? = null

    private var latitude: Float = Float.NaN
    private var longitude: Float = Float.NaN
    private var isValid = false

    private var id: String? = null

    val hasCoordinates: Boolean
        get() = !latitude.isNaN() && !longitude.isNaN()

    /**
     * The id is stored without a "gn " prefix; "#home" is refused, as it must be resolved first.
     */
    constructor(id: String) {
        this.id = id
        val currentId = this.id
        if (currentId?.startsWith("gn ") == true) {
            // Remove the "gn " prefix if present
            setId(currentId.substring("gn ".length))
        }

        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: ${this.id}")
        }

        isValid = true
    }

    /**
     * No id is given here, so the prefix and "#home" checks see a null id and have no effect.
     */
    constructor(latitude: Float, longitude: Float) {
        val currentId = this.id
        if (currentId?.startsWith("gn ") == true) {
            // Remove the "gn " prefix if present
            setId(currentId.substring("gn ".length))
        }

        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: ${this.id}")
        }

        isValid = true
        this.latitude = latitude
        this.longitude = longitude
    }

    fun getId(): String? {
        return id
    }

    fun getLatitude(): Float {
        return latitude
    }

    fun getLongitude(): Float {
        return longitude
    }

    fun isHome(): Boolean {
        return home
    }

    fun setHome(value: Boolean) {
        home = value
    }

    fun setId(id: String?) {
        this.id = id
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (id != null) builder.append("id=\"$id\"")
        else {
            // The validity flag is shown only when neither an id nor any coordinate is present.
            if (latitude.isNaN() && longitude.isNaN()) {
                builder.append("valid=$isValid")
            }
            else builder.append("lat=$latitude, lon=$longitude")
        }
        return builder.toString()
    }
}
