/*
 * Equality compares the normalized coordinates, so longitudes that differ by full turns give equal
 * points.
 */
package app.map2

/**
 * A point on the map in degrees; latitude is clamped to -90..90, longitude wrapped to -180..180.
 */
class LatLng(latitude: Double, longitude: Double) {
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    val longitude: Double = wrap(longitude)

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = "LatLng($latitude, $longitude)"

    companion object {
        private fun wrap(lon: Double): Double {
            if (lon >= -180.0 && lon < 180.0) return lon
            // For example, 190 gives (370 % 360 + 360) % 360 - 180 = -170; the added 360 handles
            // negative remainders, so -190 gives 170, and 180 becomes -180.
            return ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
        }
    }
}
