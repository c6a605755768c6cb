package app.tile

import app.radar.TileParams

/**
 * Index of tiles waiting for another tile: a parent (the tile being downloaded) and the children
 * that are built from it once it arrives.
 */
class PendingTileIndex {
    private val children = LinkedHashMap<TileParams, MutableList<TileParams>>()
    private val parents = HashMap<TileParams, TileParams>()

    @Synchronized
    fun add(parent: TileParams, child: TileParams) {
        val list = children.getOrPut(parent) { ArrayList() }
        if (!list.contains(child)) {
            list.add(child)
        }
        parents[child] = parent
    }

    /** A copy of the children waiting for [parent], or null if none. */
    @Synchronized
    fun childrenOf(parent: TileParams): List<TileParams>? = children[parent]?.let { ArrayList(it) }

    @Synchronized
    fun parentOf(child: TileParams): TileParams? = parents[child]

    /** Drops [parent] and the links of its children. */
    @Synchronized
    fun remove(parent: TileParams) {
        val list = children.remove(parent) ?: return
        for (child in list) {
            if (parents[child] == parent) {
                parents.remove(child)
            }
        }
    }

    @Synchronized
    fun clear() {
        children.clear()
        parents.clear()
    }

    val size: Int
        @Synchronized get() = children.size
}
