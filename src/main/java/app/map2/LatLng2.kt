package app.map2

/**
 * The map's point type, as the Kotlin map classes name it.
 */
typealias LatLng2 = LatLng
