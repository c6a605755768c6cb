package overlay

import tiles.TileProvider2

/**
 * How a tile layer is added to a map: its tiles, visibility and transparency (0 opaque .. 1
 * invisible). Tiles may have to be made on the main thread.
 */
class TileOverlayOptions(val tileProvider: TileProvider2) {
    var isVisible: Boolean = true
    var transparency: Float = 0f
    var loadTilesOnMainThread: Boolean = false
}
