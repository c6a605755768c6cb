package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import map.IMarker
import map.IScreenPoint

/**
 * Tile edge length in pixels, the usual size for map tiles.
 */
private const val TILE_SIZE = 256

/**
 * Wraps the Maps marker in a live view: every read and write goes straight to the underlying
 * marker, nothing is copied.
 */
private fun Marker.toIMarker(): IMarker {
    return object : IMarker {

        override val id: String
            get() = this@toIMarker.id

        override var isVisible: Boolean
            get() = this@toIMarker.isVisible
            set(value) {
                this@toIMarker.isVisible = value
            }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

/**
 * Converts between the platform point and the shared screen point type, mapping x to screenX and y
 * to screenY.
 */
private fun IScreenPoint.toPoint(): Point {
    return Point(screenX, screenY)
}

private fun Point.toScreenPoint(): IScreenPoint {
    return IScreenPoint(x, y)
}
