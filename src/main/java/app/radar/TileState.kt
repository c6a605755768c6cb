package app.radar

/**
 * State of a tile as shown on the map, kept per tile in [TileStateRegistry].
 */
enum class TileState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR,
}
