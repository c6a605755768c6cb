package tile.cache

import app.cache.ConcurrentMapCache
import app.codec.ByteDecompressor
import provider.TileProvider

/** Tile provider that keeps generated tiles in an in-memory cache keyed by their coordinates. */
class CachingTileProvider : TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
        val key = keyFor(x, y, zoom)
        return cache.get(key) ?: let {
            ByteDecompressor.TileLoader.load(x, y, zoom).also { bytes -> cache.put(key, bytes) }
        }
    }

    fun clear() = cache.clear()

    private val cache = ConcurrentMapCache<String, ByteArray>()

    companion object {
        private fun keyFor(x: Int, y: Int, zoom: Int): String = "$x, $y, $zoom"
    }
}
