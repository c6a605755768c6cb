/*
 * Loaded takes priority over error and loading, with highRes choosing between the two loaded
 * states.
 */
package app.radar

import app.tile.TileData

fun TileData.toTileState(): TileState {
    return when {
        isLoaded && params.highRes -> TileState.LOADED_HIGH_RES
        isLoaded && !params.highRes -> TileState.LOADED_LOW_RES
        isError -> TileState.ERROR
        isLoading -> TileState.LOADING
        else -> TileState.DEFAULT
    }
}
