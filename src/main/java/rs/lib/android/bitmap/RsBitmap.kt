/*
 * Texture.register and Texture.release report here. The entries are keyed by texture, so
 * registering again replaces that texture's size rather than adding to it.
 */
package rs.lib.android.bitmap

/**
 * Book-keeping of the CPU pixel buffers that are alive, for memory reports.
 */
object RsBitmap {
    private val sizes = LinkedHashMap<Texture, Long>()

    @JvmField
    var allocatedCount = 0L

    @Synchronized
    fun register(texture: Texture, bytes: Long) {
        // allocatedCount follows the number of textures, not their bytes.
        sizes[texture] = bytes
        allocatedCount = sizes.size.toLong()
    }

    @Synchronized
    fun unregister(texture: Texture) {
        sizes.remove(texture)
        allocatedCount = sizes.size.toLong()
    }

    @Synchronized
    fun allocatedSize(): Long = sizes.values.sum()

    @JvmStatic
    @Synchronized
    fun dumpKeys(): String = sizes.entries.joinToString("\n") { "${it.key.key}: ${it.value}" }
}
