package app.tile

import app.radar.TileParams

/**
 * Builds tiles of one zoom level from tiles of another.
 */
interface TileScaler {
    /** Params of the tile at [zoom] (not above params.zoom) that covers [params]. */
    fun getParentParams(params: TileParams, zoom: Int): TileParams

    /** Crops and scales [sourceTile] to the area of [targetParams]. */
    fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData?
}
