package app.tile

import app.radar.TileParams

/**
 * Callbacks of [TileRepository] about tiles.
 */
interface TileListener {
    fun onTileReady(tile: TileData)

    fun onTileLoading(params: TileParams)
}
