package app.radar

/**
 * Position of a map tile (slippy map scheme: x column, y row, zoom level).
 */
data class TileCoordinates(val x: Int, val y: Int, val zoom: Int) {
    override fun toString(): String {
        return "x=$x, y=$y, zoom=$zoom"
    }
}
