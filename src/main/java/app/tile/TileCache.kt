package app.tile

import app.radar.TileParams

/**
 * Store of tiles keyed by their params (position, time moment and layer).
 */
interface TileCache {
    fun get(params: TileParams): TileData?

    /** Replaces any entry for the tile's params. */
    fun put(tile: TileData)

    fun remove(params: TileParams)

    fun clear()

    val size: Int
}
