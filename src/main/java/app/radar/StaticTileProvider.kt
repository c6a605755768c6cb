/*
 * Serves the same byte array for every coordinate and zoom.
 */
package app.radar

import tiles.TileProvider2

class StaticTileProvider(private val tileBytes: ByteArray) : TileProvider2 {

    override fun getTile(x: Int, y: Int, z: Int): ByteArray? {
        return tileBytes
    }
}
