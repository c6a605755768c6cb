/*
 * Holds the settings for one map marker: an icon given either as a resource id or as an arbitrary
 * bitmap object, a position and an alpha.
 */
package app.map2

class MarkerOptions2(val iconResId:Int, val position:LatLng2, private val alpha:Float) {

    /**
     * Bitmap form: iconResId is set to 0 and the object goes into icon instead.
     */
    constructor(bitmap : Any, position: LatLng2, alpha: Float) : this(0, position, alpha) {
        this.icon = bitmap
    }

    var icon:Any? = null
        private set

    var snippet:String? = null
        private set

    /**
     * Only iconResId, position and alpha take part here and in hashCode, so two options with
     * different icon objects compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkerOptions2) return false

        if (iconResId != other.iconResId) return false
        if (position != other.position) return false
        if (alpha != other.alpha) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iconResId
        result = 31 * result + position.hashCode()
        result = 31 * result + alpha.hashCode()
        return result
    }

    override fun toString(): String {
        return "YoMarkerOptions(iconResId=$iconResId, position=$position, alpha=$alpha)"
    }
}
