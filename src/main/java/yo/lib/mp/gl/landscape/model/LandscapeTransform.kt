/*
 * Holds a zoom scale and a 2D pan offset. The copy constructor and assign copy values into this
 * instance's own pan object rather than sharing the source's.
 */
package yo.lib.mp.gl.landscape.model

import rs.lib.mp.pixi.Matrix2

class LandscapeTransform {
    @JvmField
    var scale = 1f
    var pan = Matrix2(0f, 0f)

    constructor()

    constructor(source: LandscapeTransform) {
        this.assign(source)
    }

    fun assign(t: LandscapeTransform) {
        pan.x = t.pan.x
        pan.y = t.pan.y
        scale = t.scale
    }

    override fun toString(): String {
        return "scale=$scale, pan=${pan.x}, ${pan.y}"
    }
}
