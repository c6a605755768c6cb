/*
 * Draws one plane that flies along a straight segment and removes itself once the flight ends. Its
 * position comes from elapsed time times speed, divided by the length of bounds, which is the
 * flight path stretched back by the body width and forward by the trace width so the plane enters
 * and leaves fully. The arrival timer moves it on each tick and calls destroy when progress
 * reaches 1. Colors come from the sun table and the overcast. When the day value is negative the
 * red light blinks through a second timer.
 */
package sky.plane

import app.config2.DebugFlags
import app.config2.Dispatcher
import geometry.Segment
import kotlin.math.PI
import palette.SunColorTable
import rs.lib.mp.color.ColorBlender
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureQuad
import app.sky2.SkyModel
import app.datetime.PeriodicTimer

class Plane(private val box: PlaneLayer) {
    private val arrivalTimer: PeriodicTimer
    var speed = 100f
    var scale: Float = 1f
        set(value) {
            field = value
            updateSize()
            updateTransform()
        }
    /**
     * Runs before the init block, which is what gives plane, body, trace and redLightImage values
     * before updateSize reads them there.
     */
    val root: DisplayObjectContainer = createPlaneDisplay()
    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureQuad
    lateinit var trace: TextureQuad
    lateinit var redLightImage: TextureQuad
    private var flightPath = Segment(0f, 0f, 200f, 0f)
    private val bounds = Segment(0f, 0f, 0f, 0f)
    private var startTime: Long = Dispatcher.now()
    private val colorBuffer = ColorTransform()
    private val blinkTimer = PeriodicTimer(1)
    private val arrivalListener = ArrivalListener()
    private val blinkListener = BlinkListener()

    /**
     * Registering with the layer comes after updateSize, so the name built in createPlaneDisplay
     * uses the count from before this plane was added.
     */
    init {
        arrivalTimer = PeriodicTimer((40f / DebugFlags.timeScale).toLong())
        arrivalTimer.dispatcher.addEventListener(arrivalListener)
        arrivalTimer.start()
        blinkTimer.dispatcher.addEventListener(blinkListener)
        updateSize()
        box.addPlane(this)
        updateTransform()
        updateColors()
    }

    /**
     * Fraction of bounds covered, from 0 at the start to 1 at the end. Example: speed 20, bounds
     * length 500, timeScale 1 and 10 s elapsed give 200 / 500 = 0.4. The setter inverts this by
     * moving startTime back, so 0.4 with the same numbers means 10000 ms.
     */
    var progress: Float
        get() {
            if (speed == 0f) return 0f
            val dt = ((System.currentTimeMillis() - startTime) / DebugFlags.timeScale / 1000f) * speed
            return dt / bounds.length
        }
        set(value) {
            val dt = (value * (bounds.length / speed * 1000f * DebugFlags.timeScale)).toLong()
            startTime = System.currentTimeMillis() - dt
            updateTransform()
        }

    private fun createPlaneDisplay(): DisplayObjectContainer {
        val plane = DisplayObjectContainer()
        plane.name = "plane${box.getPlaneCount()}"
        this@Plane.plane = DisplayObjectContainer()
        this.plane.name = "plane"
        plane.addChild(this.plane)
        val atlas = box.getSkyContext().atlas
        val bodyTexture = atlas.findFrame("plane1") as SubTexture
        body = TextureQuad(bodyTexture)
        // Scales the body texture to 15 units wide, and the light offsets below are multiplied by
        // the same factor.
        val s = 15f / body.width * 1f
        body.pivotX = 3.3f
        body.pivotY = 14.5f
        this.plane.addChild(body)
        body.scaleX = s
        body.scaleY = s
        val lightTexture = atlas.findFrame("plane_red_light") as SubTexture
        redLightImage = TextureQuad(lightTexture)
        redLightImage.x = 18.7f * s
        redLightImage.y = 7.8f * s
        redLightImage.pivotX = redLightImage.width / 2f
        redLightImage.pivotY = redLightImage.height / 2f
        this.plane.addChild(redLightImage)
        redLightImage.scaleX = s * 4
        redLightImage.scaleY = s * 4
        val traceTexture = atlas.findFrame("plane_trace_1") as SubTexture
        trace = TextureQuad(traceTexture)
        trace.x = 0f
        trace.y = trace.height / 2f
        // Turned by half a turn so the trace trails behind the body.
        trace.rotation = -PI.toFloat()
        this.plane.addChild(trace)
        return plane
    }

    private fun updateTransform() {
        val p = progress
        val plane = this.plane
        // Normalizes the path angle into the 0 to 360 range. For a heading between 90 and 270 the
        // sprite is flipped on Y, so after rotation it is not drawn upside down.
        val a = (flightPath.angle + 360f) % 360f
        plane.scaleX = scale
        plane.scaleY = scale
        if (a > 90 && a < 270) {
            plane.scaleY = -plane.scaleY
        }
        plane.x = bounds.start.x + p * bounds.deltaX
        plane.y = bounds.start.y + p * bounds.deltaY
        plane.rotation = (a * Math.PI / 180).toFloat()
    }

    /**
     * Extends both ends of the path along its direction using the current inner scaleX. Example:
     * path (0,0)-(200,0), body width 15, trace width 300 gives bounds (-15,0)-(500,0). Returns
     * unchanged for a zero-length path.
     */
    private fun updateSize() {
        val w = body.width * plane.scaleX
        val dx = flightPath.deltaX
        val dy = flightPath.deltaY
        val length = flightPath.length
        if (length == 0f) return
        val start = flightPath.start
        bounds.setStart(start.x - w * dx / length, start.y - w * dy / length)
        val w2 = trace.width * plane.scaleX
        val end = flightPath.end
        bounds.setEnd(end.x + w2 * dx / length, end.y + w2 * dy / length)
    }

    /**
     * Removing itself from the layer's list here is what lets PlaneLayer.removeAllPlanes end its
     * loop.
     */
    fun destroy() {
        arrivalTimer.dispatcher.removeEventListener(arrivalListener)
        arrivalTimer.stop()
        blinkTimer.dispatcher.removeEventListener(blinkListener)
        blinkTimer.stop()
        if (root.parent == box) {
            box.removeChild(root)
        }
        box.removePlane(this)
    }

    fun setPath(path: Segment) {
        flightPath = path
        updateSize()
        updateTransform()
    }

    /**
     * Only the arrival timer is toggled, and the blink timer keeps its own state.
     */
    fun setPlaying(isPlaying: Boolean) {
        if (arrivalTimer.isRunning() == isPlaying) return
        arrivalTimer.setRunning(isPlaying)
    }

    fun updateColors() {
        val textureTimeOffsetHours = 5.0

        val day = box.landscapeContext.momentModel.getAstro().getSunState().position.elevation + textureTimeOffsetHours
        val color = SunColorTable.colors[day.toFloat()] as Int
        val centerY = box.y + box.height / 2
        val entry = box.skyModel.getOvercast().colorAt(centerY, colorBuffer)
        val alpha = entry.alpha
        var extraColor: Int
        if (alpha != 0f) {
            val hazeAmount = SkyModel.getHazeAmount(alpha)
            extraColor = ColorBlender.blend(entry.color, hazeAmount)
        } else {
            extraColor = 0
        }

        val isNight = day < 0
        // Throws IllegalStateException if the layer is not on a stage.
        val s = checkNotNull(box.stage)
        val m = s.mainColorTransform

        // The stage's shared transform m is refilled before each assignment: body uses factor 1
        // when the day value is negative and .3 otherwise, and trace always uses .5.
        ColorUtils.fillTransform(m, color, extraColor, if (isNight) 1f else .3f)
        body.colorTransform = m
        ColorUtils.fillTransform(m, color, extraColor, .5f)
        trace.colorTransform = m

        redLightImage.isVisible = isNight
        blinkTimer.setRunning(isNight)

        if (isNight) {
            ColorUtils.setTransformColor(m, 0xFFFFFF, extraColor)
            redLightImage.colorTransform = m
        }
    }

    private inner class ArrivalListener : EventListener<Event> {

        override fun onEvent(event: Event) {
            updateTransform()
            if (progress >= 1) destroy()
        }
    }

    /**
     * Alternates the light on for 400 and off for 1000, scaled by timeScale. The timer is reset
     * and restarted so the new delay takes effect.
     */
    private inner class BlinkListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            redLightImage.isVisible = !redLightImage.isVisible

            val delay = (if (redLightImage.isVisible) 400 else 1000) * DebugFlags.timeScale
            blinkTimer.setDelay(delay.toLong())
            blinkTimer.reset()
            blinkTimer.start()

        }
    }
}
