package rs.lib.mp.pixi

/**
 * A pair of floats: a point (x, y), a size (width, height) or a velocity. The names a/b and
 * width/height read and write the same two values as x and y.
 */
class Matrix2() {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }

    var a: Float
        get() = x
        set(value) {
            x = value
        }

    var b: Float
        get() = y
        set(value) {
            y = value
        }

    var width: Float
        get() = x
        set(value) {
            x = value
        }

    var height: Float
        get() = y
        set(value) {
            y = value
        }

    fun set(x: Float, y: Float): Matrix2 {
        this.x = x
        this.y = y
        return this
    }

    fun set(x: Int, y: Int): Matrix2 = set(x.toFloat(), y.toFloat())

    /**
     * Takes the two values of other.
     */
    fun copyFrom(other: Matrix2): Matrix2 = set(other.x, other.y)

    override fun toString(): String = "x=$x, y=$y"
}
