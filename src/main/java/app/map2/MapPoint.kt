package app.map2

/**
 * A point given by longitude/latitude or x/y in degrees. Note the argument order of the callers:
 * MapPoint(latitude, longitude) and MapPoint(west, north) both pass the first coordinate first.
 */
data class MapPoint(val latitude: Double, val longitude: Double) {
    val x: Double
        get() = latitude
    val y: Double
        get() = longitude
}
