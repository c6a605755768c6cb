package overlay

/**
 * A layer of map tiles added to a map (radar images over the map).
 */
interface TileOverlay2 {
    var isVisible: Boolean

    fun clearTileCache()

    fun remove()
}
