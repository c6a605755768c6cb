package app.tile

/**
 * Render state of a radar tile in the repository and on the map.
 */
enum class TileRenderState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR,
}
