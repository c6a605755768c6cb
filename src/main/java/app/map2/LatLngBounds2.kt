/*
 * Represents a latitude/longitude box given by its southwest and northeast corners and tests
 * whether a point lies inside it, with both edges inclusive.
 */
package app.map2

class LatLngBounds2(val southwest:LatLng2, val northeast:LatLng2) {

    // When southwest lies east of northeast, the bounds cross the antimeridian
    private fun containsLongitude(longitude:Double):Boolean {
        return if (southwest.longitude <= northeast.longitude) {
            southwest.longitude <= longitude && longitude <= northeast.longitude
        } else {
            southwest.longitude <= longitude || longitude <= northeast.longitude
        }
    }

    /**
     * Example across the antimeridian: southwest longitude 170, northeast -170, point 175 takes
     * the OR branch and is inside because 170 <= 175.
     */
    operator fun contains(point:LatLng2):Boolean{
        val latitude = point.latitude
        return southwest.latitude <= latitude && latitude <= northeast.latitude
                && containsLongitude(point.longitude)
    }

}
