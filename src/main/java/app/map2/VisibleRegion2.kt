/*
 * Describes the visible part of a map as an enclosing bounds box plus the four corner points of
 * the view; equality, hash and string form all cover the same five values.
 */
package app.map2

class VisibleRegion2(val bounds: LatLngBounds2, private val farRight:LatLng2, private val nearRight:LatLng2,
                     private val nearLeft:LatLng2, private val farLeft:LatLng2) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisibleRegion2) return false

        // The private corners are compared too, so two regions with the same bounds but different
        // corners are not equal.
        if (bounds != other.bounds) return false
        if (farRight != other.farRight) return false
        if (nearRight != other.nearRight) return false
        if (nearLeft != other.nearLeft) return false
        if (farLeft != other.farLeft) return false

        return true
    }

    /**
     * Folds the five hashes with multiply-by-31 in the same order equals compares them, so equal
     * regions give equal hashes.
     */
    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + farRight.hashCode()
        result = 31 * result + nearRight.hashCode()
        result = 31 * result + nearLeft.hashCode()
        result = 31 * result + farLeft.hashCode()
        return result
    }

    override fun toString(): String {
        return "YoVisibleRegion(bounds=$bounds, farRight=$farRight, nearRight=$nearRight, nearLeft=$nearLeft, farLeft=$farLeft)"
    }


}
