/*
 * Remembers the last state of each tile and refuses certain downgrades. getTile in
 * RadarTileProvider feeds it states derived from tile data.
 */
package app.radar

import app.config2.DebugFlags
import app.config2.ErrorReporter

class TileStateRegistry {

    private val tileStates = HashMap<String, TileState>()

    /**
     * Tiles never stored read as DEFAULT.
     */
    fun getState(tileParams: TileParams): TileState {
        val key = createKey(tileParams)
        return tileStates[key]  ?: TileState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileState) {
        val key = createKey(tileParams)
        val currentValue = tileStates[key] ?: TileState.DEFAULT

        // avoid unnecessary actions
        if (currentValue == state) {
            return
        }

        // Rejected moves are from high-res to loading, low-res, default or error, and from low-res
        // to default or error; low-res to high-res or loading is allowed.
        val invalidStateFlip = (currentValue == TileState.LOADED_HIGH_RES && (state == TileState.LOADING || state == TileState.LOADED_LOW_RES || state == TileState.DEFAULT)
            || currentValue == TileState.LOADED_LOW_RES && (state == TileState.DEFAULT || state == TileState.ERROR)
            || currentValue == TileState.LOADED_HIGH_RES && (state == TileState.ERROR))


        // we do not expect new value of tile state in such cases
        val collision = "Invalid state change $currentValue -> $state"
        // A rejected change throws when failOnInvalidState is set and is reported otherwise;
        // either way the stored state stays unchanged.
        if (invalidStateFlip) {
            if (DebugFlags.failOnInvalidState) {
                throw IllegalStateException(collision)
            } else {
                ErrorReporter.instance.report(IllegalStateException(collision))
            }
            return
        }

        tileStates[key] = state
    }

    /**
     * The key embeds TimeMoment's toString, which prints label and isNow, so the same time with
     * differing isNow gives separate entries.
     */
    private fun createKey(tileParams: TileParams) =
        "${tileParams.x}, ${tileParams.y}, ${tileParams.zoom}, ${tileParams.timeMoment}, ${tileParams.api.layerId}"
}
