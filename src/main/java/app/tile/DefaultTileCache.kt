package app.tile

import app.radar.TileParams

/**
 * Shared in-memory tile cache, least recently used tiles are dropped above [MAX_TILES].
 * The key holds x, y, zoom, time moment and layer; highRes is a property of the stored tile.
 */
object DefaultTileCache : TileCache {
    private const val MAX_TILES = 600

    private val map = object : LinkedHashMap<String, TileData>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TileData>?): Boolean {
            return size > MAX_TILES
        }
    }

    private fun keyOf(params: TileParams): String {
        return "${params.x}_${params.y}_${params.zoom}_${params.timeMoment.epochMillis}_${params.api.layerId}"
    }

    @Synchronized
    override fun get(params: TileParams): TileData? = map[keyOf(params)]

    @Synchronized
    override fun put(tile: TileData) {
        map[keyOf(tile.params)] = tile
    }

    @Synchronized
    override fun remove(params: TileParams) {
        map.remove(keyOf(params))
    }

    @Synchronized
    override fun clear() {
        map.clear()
    }

    override val size: Int
        @Synchronized get() = map.size
}
