/*
 * Maps tiles between zoom levels on a grid where each deeper zoom doubles the tile count per axis.
 * getParentParams divides coordinates by a power of two, scaleTile crops an ancestor tile's image
 * down to one descendant's share, and listChildren enumerates every descendant at a deeper zoom.
 */
package app.tile

import app.image.TileImageUtils
import app.radar.TileParams

class ZoomTileScaler : TileScaler {

    override fun getParentParams(params: TileParams, zoom: Int): TileParams {
        val levelsUp = params.zoom - zoom
        // The shift expects zoom at or below params.zoom; for x=13 going from zoom 6 to zoom 4,
        // power is 4 and parentX is 3.
        val power = 1 shl levelsUp
        val parentX = params.x / power
        val parentY = params.y / power
        return TileParams(parentX, parentY, zoom, params.timeMoment, params.api)
    }
    
    override fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData {
        val sourceZoom = sourceTile.params.zoom
        val targetZoom = targetParams.zoom
        if (targetZoom < sourceZoom || targetZoom < 1) {
            throw IllegalStateException("Invalid target zoom level")
        }

        val levelsUp = targetZoom - sourceZoom
        // For a zoom 4 source and zoom 6 target, sizeFactor is 4, so targetTileSize is 64 and x=13
        // gives parentX 3 and subTileX 1.
        val sizeFactor: Int = 1 shl levelsUp
        // 256  - standard OSM tile size
        val targetTileSize = 256 / sizeFactor

        val parentX = targetParams.x / sizeFactor
        val parentY = targetParams.y / sizeFactor
        // Calculate inner offset within parent tile
        val subTileX = targetParams.x - (parentX * sizeFactor)
        val subTileY = targetParams.y - (parentY * sizeFactor)

        val croppedData = TileImageUtils.cropTile(sourceTile.data, subTileX, subTileY, targetTileSize)

        return TileData(targetParams, croppedData)
    }

    companion object {
        fun listChildren(sourceParams: TileParams, zoom: Int): List<TileParams> {
            if (sourceParams.zoom > zoom) {
                throw Error("Not supported")
            }
            if (sourceParams.zoom == zoom) {
                return listOf(TileParams(sourceParams))
            }
            val levelsUp = zoom - sourceParams.zoom
            // For zoom 4 to 6 this yields 4 per axis, so 16 children, with x as the outer loop and
            // y as the inner loop.
            val subTilesInOneDim = 1 shl levelsUp
            val totalSubTiles = subTilesInOneDim * subTilesInOneDim
            val children: MutableList<TileParams> = ArrayList<TileParams>(totalSubTiles)

            val x = sourceParams.x * subTilesInOneDim
            val y = sourceParams.y * subTilesInOneDim

            for (xi in x until x + subTilesInOneDim) {
                for (yi in y until y + subTilesInOneDim) {
                    val tile = TileParams(xi, yi, zoom, sourceParams.timeMoment, sourceParams.api)
                    children.add(tile)
                }
            }

            return children
        }
    }
}
