/*
 * Identifies a radar tile by coordinates, time moment and data source, with a highRes flag that
 * only the copy constructor or a later assignment sets.
 */
package app.radar

/**
 * Tile parameters
 */
open class TileParams(val baseTileParams: TileCoordinates, val timeMoment: TimeMoment, val api: ForecaLocation) {

    constructor(x: Int, y: Int, zoom: Int, currentTimeMoment: TimeMoment, api: ForecaLocation)
            : this(TileCoordinates(x, y, zoom), currentTimeMoment, api)

    /**
     * Unlike the other constructors, this one also copies highRes.
     */
    constructor(params: TileParams)
            : this(params.x, params.y, params.zoom, params.timeMoment, params.api) {
        highRes = params.highRes
    }

    var highRes: Boolean = false

    val x: Int get() = baseTileParams.x
    val y: Int get() = baseTileParams.y
    val zoom: Int get() = baseTileParams.zoom

    /**
     * Equality uses coordinates and time moment only; api and highRes are ignored.
     */
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true

        return if (other is TileParams) {
            baseTileParams == other.baseTileParams && timeMoment == other.timeMoment
        } else false
    }

    /**
     * Hashing coordinates alone stays consistent with equals, since equal tiles share coordinates.
     */
    override fun hashCode(): Int {
        return baseTileParams.hashCode()
    }

    override fun toString(): String {
        return "$baseTileParams, period=${timeMoment.label}, highRes=$highRes, layerId=${api.layerId}"
    }
}
