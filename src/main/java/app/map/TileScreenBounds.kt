package app.map

import android.graphics.RectF
import app.auth.Sizes
import app.map2.MapPoint
import app.map2.MapProjection
import app.radar.TileCoordinates
import app.tiles.TileMath

object TileScreenBounds {
    /**
     * Projects the tile's north-west and south-east corners to screen space, then shrinks the
     * rectangle by QUARTER_SIZE on every side.
     */
    fun toScreenRect(mapProjection: MapProjection, tileParams: TileCoordinates): RectF {
        val bounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val nw = MapPoint(bounds.west, bounds.north)
        val se = MapPoint(bounds.east, bounds.south)
        val topLeft = mapProjection.toScreenLocation(nw)
        val bottomRight = mapProjection.toScreenLocation(se)
        val inset = Sizes.QUARTER_SIZE
        // If the tile spans less than twice the inset on screen, left exceeds right or top exceeds
        // bottom.
        return RectF(
            topLeft.x + inset,
            topLeft.y + inset,
            bottomRight.x - inset,
            bottomRight.y - inset,
        )
    }
}
