package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.Matrix2

/**
 * The outline of the land against the sky, in land coordinates (unscaled vector units).
 */
interface SkyLine {
    /**
     * True when the point lies below the outline, that is, on the land.
     */
    fun isBelow(target: Matrix2): Boolean
}
