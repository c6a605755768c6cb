package tiles

/**
 * Source of tile images (PNG bytes) for a map tile overlay.
 */
interface TileProvider2 {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?
}
