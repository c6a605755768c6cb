package app.tiles

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Web Mercator (slippy map) tile arithmetic.
 */
object TileMath {
    data class TileBounds(val west: Double, val north: Double, val east: Double, val south: Double)

    fun tileToLongitude(x: Int, zoom: Int): Double = x.toDouble() / (1 shl zoom) * 360.0 - 180.0

    fun tileToLatitude(y: Int, zoom: Int): Double {
        val n = PI - 2.0 * PI * y / (1 shl zoom)
        return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
    }

    fun longitudeToTileX(longitude: Double, zoom: Int): Int {
        val n = 1 shl zoom
        return floor((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    }

    fun latitudeToTileY(latitude: Double, zoom: Int): Int {
        val n = 1 shl zoom
        val latRad = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
        return floor((1.0 - ln(tan(latRad) + 1.0 / Math.cos(latRad)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    }

    /** Longitudes (west, east) and latitudes (north, south) of the tile's edges. */
    fun tileBounds(x: Int, y: Int, zoom: Int): TileBounds {
        return TileBounds(
            west = tileToLongitude(x, zoom),
            north = tileToLatitude(y, zoom),
            east = tileToLongitude(x + 1, zoom),
            south = tileToLatitude(y + 1, zoom),
        )
    }
}
