package app.codec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Unpacks tile payloads that the server sent compressed (gzip or zlib); other bytes (plain PNG)
 * are returned as they are.
 */
object ByteDecompressor {

    fun decompress(bytes: ByteArray): ByteArray {
        if (bytes.size < 2) return bytes
        val b0 = bytes[0].toInt() and 0xff
        val b1 = bytes[1].toInt() and 0xff
        val input = when {
            b0 == 0x1f && b1 == 0x8b -> GZIPInputStream(ByteArrayInputStream(bytes))
            // zlib header: CMF 0x78 and (CMF*256 + FLG) divisible by 31
            b0 == 0x78 && ((b0 shl 8) or b1) % 31 == 0 -> InflaterInputStream(ByteArrayInputStream(bytes))
            else -> return bytes
        }
        return input.use { it.readBytes() }
    }

    /**
     * Generates a debug tile: a transparent 256 px square with its border and coordinates.
     */
    object TileLoader {
        private const val SIZE = 256

        fun load(x: Int, y: Int, zoom: Int): ByteArray {
            val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.STROKE
            paint.color = Color.argb(160, 255, 0, 0)
            paint.strokeWidth = 2f
            canvas.drawRect(1f, 1f, SIZE - 1f, SIZE - 1f, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = 24f
            canvas.drawText("$x, $y, $zoom", 12f, SIZE / 2f, paint)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            bitmap.recycle()
            return out.toByteArray()
        }
    }
}
