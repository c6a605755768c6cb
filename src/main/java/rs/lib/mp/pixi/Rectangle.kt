/*
 * Axis-aligned float rectangle kept as left, top, width and height, with right, bottom and area
 * computed from those fields on each read.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

open class Rectangle {
    var top = 0f

    var left = 0f
    /**
     * Open, so right, area and contains use whatever a subclass's override of width or height
     * returns.
     */
    open var width = 0f
    // Derived from left and width; assignments are ignored.
    var right: Float
        get() = left + width
        set(value) {}
    // Derived from top and height; assignments are ignored.
    var bottom: Float
        get() = top + height
        set(value) {}
    open var height = 0f

    val area: Float
        get() = width * height

    constructor() {
        left = 0f
        top = 0f
        width = 0f
        height = 0f
    }

    constructor(left: Float, top: Float, width: Float, height: Float) {
        this.left = left
        this.top = top
        this.width = width
        this.height = height
    }

    fun contains(x: Float, y: Float): Boolean {
        // All four edges count as inside: for the rectangle (0, 0, 10, 10), the point (10, 10) is
        // contained and (10.01, 5) is not.
        return left <= x && top <= y && x <= left + width && y <= top + height
    }

    fun setRect(left: Float, top: Float, width: Float, height: Float) {
        this.left = left
        this.top = top
        this.width = width
        this.height = height
    }

    fun copyFrom(rect: Rectangle) {
        left = rect.left
        top = rect.top
        width = rect.width
        height = rect.height
    }

    override fun toString(): String {
        return "x=" + left + ", y=" + top + ", width=" + width + ", height=" + height
    }

    /**
     * Each of the four fields must differ by no more than 1E-3: a width of 10 against 10.0005
     * passes, and against 10.002 it does not.
     */
    fun almostEquals(rect: Rectangle): Boolean {
        if (abs(left - rect.left) > 1E-3) return false
        if (Math.abs(top - rect.top) > 1E-3) return false
        return !(abs(width - rect.width) > 1E-3) && Math.abs(height - rect.height) < 1E-3
    }
}
