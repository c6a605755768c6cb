/*
 * Turns a horizontal drag into a decaying fling. onDragStart opens a queue of timed samples and
 * onDragMove appends each position with its step from the previous one. startFling turns the last
 * 150 ms of samples into a velocity and starts a 16 ms timer. On each timer tick, tick dispatches
 * one InertiaEvent per elapsed 60 fps frame, shrinks the velocity by 5% per frame, and stops the
 * timer once the speed drops below minSpeed.
 */
package app.ui.model

import app.datetime.PeriodicTimer
import app.device.DeviceInfo
import rs.lib.gl.ui.DragSample
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Point
import kotlin.math.abs
import kotlin.math.roundToInt

class DragInertiaTracker {
    private val ticker = PeriodicTimer(16)
    private var dragQueue: kotlin.collections.ArrayList<DragSample>? = null
    private val minSpeed = 0.0001f
    private val maxSpeed = 0.1f
    private var velocity = 0f
    private var lastTime = -1L
    /**
     * Any mode other than 1, null included, means axisSwapped is true, so the two defaults agree.
     */
    private var mode: Int? = 2
    private var axisSwapped = true
    val inertia1Event = EventDispatcher<InertiaEvent>()

    /** The inertia steps, under the name the landscape touch controller listens to. */
    val events: EventDispatcher<InertiaEvent>
        get() = inertia1Event

    init {
        ticker.event.add(this::tick)
    }

    private fun tick(e: Event) {
        val now = System.currentTimeMillis()
        val dtime = now - lastTime
        lastTime = now
        val unit = 1000 / 60f
        // Number of 60 fps frames elapsed since the previous tick
        val n = (dtime / unit).roundToInt()
        if (n <= 0) return
        var i = 0
        // Example: velocity 0.01 at densityDpi 320 gives dx ≈ 0.01 × 320 × 16.7 ≈ 53 px. The step
        // is computed before the decay, and the step of the frame whose decayed speed falls under
        // minSpeed is never dispatched.
        while (i < n) {
            val dx = velocity * DeviceInfo.densityDpi * unit
            velocity *= 0.95f
            if (abs(velocity) < minSpeed * 1) {
                ticker.stop()
                break
            }
            val s = InertiaEvent(dx)
            inertia1Event.dispatch(s)
            i++
        }
    }

    fun dispose() {
        ticker.event.remove(this::tick)
        ticker.stop()
    }

    fun computeVelocity(): Float {
        val now = System.currentTimeMillis()
        var i = 0
        // Drop samples older than 150 ms
        while (dragQueue!!.size != 0) {
            val sample = dragQueue!![i]
            // Samples are in time order, so the first recent one ends the trimming; i stays 0, so
            // each removal takes the oldest sample.
            if (now - sample.time < 150) break
            dragQueue!!.removeAt(i)
        }
        if (dragQueue!!.size == 0) return 0f
        var time = 0L
        var deltaSum = 0f
        i = 0
        while (i < dragQueue!!.size) {
            val sample = dragQueue!![i]
            deltaSum += sample.delta.toFloat()
            time += sample.dt.toLong()
            i++
        }
        // Example: deltas summing to 96 px over 60 ms at densityDpi 160 give 96 / 160 / 60 = 0.01;
        // under 20 ms of movement counts as no fling.
        if (time < 20) return 0f
        return deltaSum.toFloat() / DeviceInfo.densityDpi / time
    }

    fun startFling() {
        if (dragQueue == null) return
        velocity = computeVelocity()
        // Both directions are capped at the same speed.
        if (velocity > maxSpeed) velocity = maxSpeed
        if (velocity < -maxSpeed) velocity = -maxSpeed
        // Seeding lastTime makes the first tick count its frames from the fling start rather than
        // from an older tick.
        lastTime = System.currentTimeMillis()
        ticker.start()
    }

    /**
     * Starts afresh: a running fling stops and the drag samples are dropped. The landscape touch
     * controller calls it when it lets go of the tracker.
     */
    fun start() {
        stopFling()
        dragQueue = null
    }

    fun stopFling() {
        velocity = 0f
        ticker.stop()
    }

    fun setAxisMode(mode: Int?) {
        if (this.mode == mode) return
        this.mode = mode
        // Mode 1 takes localY as the drag axis; every other mode takes localX.
        this.axisSwapped = mode != 1
    }

    fun onDragStart(e: PixiEvent) {
        val localp: Point = Point(if (axisSwapped) e.localX else e.localY,
            if (axisSwapped) e.localY else e.localX)
        val now = System.currentTimeMillis()
        dragQueue = ArrayList<DragSample>()
        this.dragQueue!!.add(DragSample(now, localp))
    }

    fun onDragMove(e: PixiEvent) {
        if (dragQueue == null) return
        val now = System.currentTimeMillis()
        val p = Point(if (axisSwapped) e.localX else e.localY,
            if (axisSwapped) e.localY else e.localX)
        val sample = DragSample(now, p)
        // computeVelocity later sums these per-sample x distances and time steps.
        val last = dragQueue!![dragQueue!!.size - 1]
        sample.delta = p.x - last.point.x
        sample.dt = now - last.time
        dragQueue!!.add(sample)
    }

    fun onRelease() {

    }

    fun onCancel() {

    }

    class InertiaEvent(val speed: Float) : Event("inertia")
}
