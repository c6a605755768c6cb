/*
 * Tests a point against a polyline and reports whether the point lies below any segment, where
 * larger y counts as below.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.Matrix2

class PolylineHitTester(private val points: Array<Matrix2>) : SkyLine {
    /**
     * Hit test only to know if the point is below geometry.
     */
    override fun isBelow(target: Matrix2): Boolean {
        val length = points.size
        var previousPoint: Matrix2? = null
        for (i in 0 until length) {
            val currentPoint = points[i]
            if (previousPoint != null) {
                // Only segments whose x runs upward can contain target.x, so the points are
                // expected in increasing x order.
                if (target.x >= previousPoint.x && target.x <= currentPoint.x) {
                    // Linear interpolation: for the segment (0,10)-(10,20) and target x 5, y is
                    // 15, so a target y of 16 counts as below.
                    val y = previousPoint.y + (target.x - previousPoint.x) * (currentPoint.y - previousPoint.y) / (currentPoint.x - previousPoint.x)
                    if (target.y > y) {
                        return true
                    }
                }
            }
            previousPoint = currentPoint
        }
        return false
    }
}
