package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.tile.TileData
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * Map tile pictures: merging child tiles into their parent and cropping a parent into a child.
 * Both give PNG bytes of a [TILE_SIZE] px square tile.
 */
object TileImageUtils {
    const val TILE_SIZE = 256

    /**
     * Draws the square grid of [tiles] (children of one parent tile at one zoom) into one tile.
     * A tile whose bytes can't be decoded leaves its cell transparent.
     */
    @JvmStatic
    fun mergeTiles(tiles: List<TileData>): ByteArray {
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        if (tiles.isNotEmpty()) {
            var perSide = sqrt(tiles.size.toDouble()).toInt()
            if (perSide * perSide < tiles.size) perSide++
            val minX = tiles.minOf { it.params.x }
            val minY = tiles.minOf { it.params.y }
            val cell = TILE_SIZE / perSide
            val canvas = Canvas(result)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            for (tile in tiles) {
                val data = tile.data ?: continue
                if (data.isEmpty()) continue
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
                val left = (tile.params.x - minX) * cell
                val top = (tile.params.y - minY) * cell
                canvas.drawBitmap(bitmap, null, Rect(left, top, left + cell, top + cell), paint)
                bitmap.recycle()
            }
        }
        return toPng(result)
    }

    /**
     * Cuts the square of [size] px at cell ([subX], [subY]) out of the tile [bytes] and scales it up
     * to a full tile.
     */
    @JvmStatic
    fun cropTile(bytes: ByteArray, subX: Int, subY: Int, size: Int): ByteArray {
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val source = if (bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (source != null) {
            // the source may not be 256 px; scale the cell to its real size
            val scale = source.width.toFloat() / TILE_SIZE
            val left = (subX * size * scale).toInt()
            val top = (subY * size * scale).toInt()
            val side = (size * scale).toInt().coerceAtLeast(1)
            val src = Rect(left, top, (left + side).coerceAtMost(source.width), (top + side).coerceAtMost(source.height))
            Canvas(result).drawBitmap(source, src, Rect(0, 0, TILE_SIZE, TILE_SIZE), Paint(Paint.FILTER_BITMAP_FLAG))
            source.recycle()
        }
        return toPng(result)
    }

    private fun toPng(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
