/*
 * Turns a map tile's x, y and zoom into a screen rectangle: TileMath gives the tile's geographic
 * bounds, the projection maps its north-west and south-east corners to screen points, and each
 * side is pulled inward by Sizes.QUARTER_SIZE.
 */
package app.map

import android.graphics.RectF
import app.auth.Sizes
import app.map2.LatLng
import app.map2.MapProjection
import app.radar.TileCoordinates
import app.tiles.TileMath

object TileScreenBounds {
    fun toScreenRect(mapProjection: MapProjection, tileParams: TileCoordinates): RectF {
        val bounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val nw = LatLng(bounds.north, bounds.west)
        val se = LatLng(bounds.south, bounds.east)
        val topLeft = mapProjection.toScreenLocation(nw)
        val bottomRight = mapProjection.toScreenLocation(se)
        val inset = Sizes.QUARTER_SIZE
        return RectF(
            (topLeft.screenX + inset).toFloat(),
            (topLeft.screenY + inset).toFloat(),
            (bottomRight.screenX - inset).toFloat(),
            (bottomRight.screenY - inset).toFloat(),
        )
    }
}
