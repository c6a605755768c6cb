/*
 * Picks a random straight flight segment across the layer. The angle is a fixed Float or a
 * FloatRange sampled each time, and any other type makes the cast throw. 30% of paths start on the
 * y=0 edge and the rest start on the left or right side, and the path is then cut where it meets
 * y=h or the far side.
 */
package sky.plane

import app.config2.FloatRange
import geometry.Segment
import app.random.RandomUtils

class PlanePath(private val box: PlaneLayer) {
    private var angle: Any = 5f

    fun setAngle(angle: Any) {
        this.angle = angle
    }

    fun pickFlightPath(): Segment {
        val w = box.width
        val h = box.height
        var a = if (angle is FloatRange) RandomUtils.randomFloat((angle as FloatRange).start, (angle as FloatRange).end) else angle as Float
        val x0: Float
        val y0: Float
        var x1: Float
        var y1: Float

        if (Math.random() < .3f) {
            x0 = (w * Math.random()).toFloat()
            if (x0 < w / 2) {
                x1 = w
            } else {
                // Mirrors the heading to 180 minus the angle for leftward flight. Example: 4
                // becomes 176.
                a += 2f * (90f - a)
                x1 = 0f
            }
            y0 = 0f
        } else {
            if (Math.random() < .5) {
                x0 = 0f
                x1 = w
            } else {
                a += 2f * (90f - a)
                x0 = w
                x1 = 0f
            }
            if (Math.random() < .5) {
                y0 = RandomUtils.randomFloat(0f, Math.max(0f, h - (w * Math.tan(5 * Math.PI / 180)).toFloat()))
            } else {
                a = -a
                val minY = (w / 2f * Math.tan(5 * Math.PI / 180)).toFloat()
                y0 = RandomUtils.randomFloat(minY, Math.max(minY, h))
            }
        }
        y1 = h

        // clip the path at the top edge or at the far side, whichever comes first
        val slope = Math.tan(a * Math.PI / 180).toFloat()
        if (slope != 0f) {
            val dy = h - y0
            // Example: w=400, y0=50, h=100, a=5 gives a rise of about 35, which is below 50, so
            // the path ends at (400, 85).
            if ((x1 - x0) * slope < dy) {
                y1 = (x1 - x0) * slope + y0
            } else {
                x1 = x0 + dy * (1 / slope)
            }
        } else {
            y1 = (x1 - x0) * slope + y0
        }

        return Segment(x0, y0 - box.y, x1, y1 - box.y)
    }
}
