package provider

/**
 * Gives the image bytes of one map tile, or null when there is none for these coordinates.
 */
interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?
}
