/*
 * A TileParams copy carrying a render state; coordinates, time and api are copied but highRes is
 * not, so it starts false.
 */
package app.radar

import app.tile.TileRenderState

class StateTileParams(tileParams: TileParams, state: TileRenderState) :
    TileParams(tileParams.baseTileParams, tileParams.timeMoment, tileParams.api) {

    var state: TileRenderState = TileRenderState.STATE_DEFAULT

    init {
        this.state = state
    }

    override fun toString(): String {
        return "x=$x, y=$y, state=${state}, period=${timeMoment.label}"
    }
}
