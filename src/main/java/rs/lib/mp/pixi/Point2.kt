/*
 * Mutable float point, zero by default; copyFrom copies both coordinates.
 */
package rs.lib.mp.pixi

class Point2() {
    @JvmField
    var x = 0f
    @JvmField
    var y = 0f
    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }

    fun copyFrom(ob: Point2) {
        x = ob.x
        y = ob.y
    }
}
