package app.interpolator

import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Texture

/**
 * A GL-drawn sheet of falling precipitation over an area of diagonalSize x diagonalSize pixels
 * around its origin; subclasses build the particle mesh and draw it.
 *
 * scale here is the pixel density factor the particles are sized with (not the display scale of
 * the sheet, which stays 1).
 */
abstract class RainSheetBase(val texture: Texture) : GlSpriteBase() {
    private var dpiScale = 1f

    /**
     * Drawing and particle generation run only while enabled.
     */
    var isEnabled = true

    /**
     * While false the particles stand still.
     */
    var isPlay = true

    /**
     * Horizontal wind speed; the drops lean and drift with it.
     */
    var windSpeed = 0f

    /**
     * Precipitation density 0..1; the particle count grows with it.
     */
    var density = 1f
        set(value) {
            if (field == value) return
            field = value
            rebuildGeometry()
        }

    /**
     * The side of the square the particles fill; the diagonal of the view, so that the sheet
     * still covers the view when rotated by the wind.
     */
    var diagonalSize = 0f
        set(value) {
            if (field == value) return
            field = value
            onInvalidate()
            rebuildGeometry()
        }

    override fun getScale(): Float = dpiScale

    override fun setScale(value: Float) {
        if (dpiScale == value) return
        dpiScale = value
        rebuildGeometry()
    }

    /**
     * The pending particle work is out of date.
     */
    protected open fun onInvalidate() {
    }

    /**
     * Drops the particle mesh so that it is built again.
     */
    protected open fun rebuildGeometry() {
    }

    companion object {
        /**
         * The smallest power of two that is at least n (1 for n <= 1).
         */
        @JvmStatic
        fun textureSizeFor(n: Int): Int {
            var size = 1
            while (size < n) size = size shl 1
            return size
        }
    }
}
