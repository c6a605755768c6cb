package dd

/**
 * Extra text of a location search row: where the place is (region, country) and how far it is
 * from the device (NaN while unknown).
 */
class LocationDetails(
    @JvmField var region: String? = null,
    @JvmField var country: String? = null,
    @JvmField var distanceKm: Float = Float.NaN
) {
    override fun toString(): String = listOfNotNull(region, country).joinToString(", ")
}
