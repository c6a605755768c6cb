/*
 * Draws one shooting star, a white streak fading from half opacity at one end to none at the
 * other, that crosses its StarField from the top edge and removes itself at the end of its path.
 * Construction picks the path and registers with the field; start() then moves it on a 33 ms timer
 * until finish() unhooks it.
 */
package app.effects

import app.config2.FloatRange
import app.datetime.PeriodicTimer
import app.random.RandomUtils
import geometry.Segment
import random.RandomSource
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import kotlin.math.PI

class Star(private val field: StarField): ColorQuad() {
    private var progress = 0f
    private val ticker = PeriodicTimer(33L)
    private val length = 150f
    private val trajectory = createTrajectory()
    private val distance = 2000f

    init {
        var w = length
        var h = 1f
        setVertexPosition(0, -h * 0.4f, -w * 0.5f)
        setVertexPosition(1, h * 0.4f, -w * 0.5f)

        setVertexPosition(2, -h * 0.5f, w * 0.5f)
        setVertexPosition(3, h * 0.5f, w * 0.5f)
        val c1 = ColorUtils.applyAlpha(0xffffff, 0.5f)
        val c2 = ColorUtils.applyAlpha(0xffffff, 0f)
        setVertexColor24(0, c1)
        setVertexColor24(1, c1)
        setVertexColor24(2, c2)
        setVertexColor24(3, c2)

        // Treats trajectory.angle as degrees, adding 90 because the quad's long axis is built
        // along y.
        val r = ((trajectory.angle + 90f) / 180f).toDouble()
        rotation = (r * PI).toFloat()

        field.addChild(this)
        field.addStar(this)
    }

    private val tickListener = object: EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // Elapsed seconds times 2000 units per second over path length: 10 ticks of 33 ms on a
            // 1320-unit path give 0.5.
            progress = ticker.getCurrentCount() * ticker.getDelay() / 1000f * distance / trajectory.length
            x = trajectory.start.x + trajectory.deltaX * progress
            y = trajectory.start.y + trajectory.deltaY * progress
            if (progress > 1) finish()
        }

    }

    private fun createTrajectory(): Segment {
        val slope: Float

        var angle = RandomUtils.floatInRangeWithSeed(FloatRange(20f, 70f))

        val startX =  RandomSource.Default.nextFloat() * field.width
        val startY = 0f
        var endX = field.width
        var endY = field.height

        // stars starting in the right half fly to the left
        if (startX > field.width * 0.5f) {
            // Mirrors the angle about vertical, e.g. 30 becomes 150, so the path heads left.
            angle += (90 - angle) * 2
            endX = 0f
        }
        slope = (kotlin.math.tan(angle * PI / 180.0)).toFloat()
        val dy = (endX - startX) * slope
        // Width 1000, height 600, start 200 at 45 degrees gives dy 800, not under 600, so the path
        // ends at x 800 on the bottom edge; the negated test also routes a NaN dy here.
        if (slope != 0f && !(kotlin.math.abs(dy) < field.height)) {
            // the path leaves through the bottom edge
            endX = (endY - startY) * (1 / slope) + startX
        } else {
            endY = startY + dy
        }

        return Segment(startX, startY, endX, endY)
    }

    fun finish() {
        ticker.stop()
        ticker.out.remove(tickListener)
        field.removeChild(this)
        field.removeStar(this)
    }

    fun start() {
        tickListener.onEvent(null)
        ticker.out.add(tickListener)
        ticker.start()
    }
}
