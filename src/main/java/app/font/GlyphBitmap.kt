/*
 * Holds one rendered bitmap with its placement offsets, advance and texture region.
 */
package app.font

import android.graphics.Bitmap
import rs.lib.mp.pixi.TextureRegion

class GlyphBitmap(val bitmap: Bitmap) {
    var offsetX = 0
    var offsetY = 0
    var advance = 0
    var texture: TextureRegion? = null
}
