package app.map2

/**
 * A geographic position in degrees.
 */
data class GeoPoint(val latitude: Double, val longitude: Double) {
    fun toLatLng(): LatLng = LatLng(latitude, longitude)
}
