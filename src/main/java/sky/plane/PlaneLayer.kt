/*
 * Keeps the list of live planes over the sky, spawns new ones from a timer and recolors them when
 * light or air changes. Planes are active only while the sky model is not full day. Each Plane
 * adds itself to the list in its constructor and removes itself in destroy. Turning active or
 * visible clears planes and sets pendingLayout, so the next doLayout seeds a random few already
 * part way along.
 */
package sky.plane

import rs.lib.mp.event.DeltaEvent
import app.config2.ErrorReporter
import app.config2.FloatRange
import app.config2.Log2
import app.random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import app.sky.ClassicSky
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.sky2.SkyEvent
import app.datetime.PeriodicTimer

class PlaneLayer(sky: SkyLayerBase) : SkyChildBase(sky) {
    private var spawnTimer = PeriodicTimer(SPAWN_DELAY)
    private var planes = ArrayList<Plane>()
    private val pathGenerator = PlanePath(this)
    private var active = false

    // layout must wait for invalidate
    private var pendingLayout = false

    private val spawnListener = SpawnListener()

    /**
     * With more than one plane alive, each spawn tick creates a plane only 25% of the time.
     * Otherwise it always does.
     */
    private val densityFactor: Float
        get() = if (planes.size > 1) 0.25f else 1f


    init {
        pathGenerator.setAngle(FloatRange(2f, 5f))
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        // The cast throws if the event value is not a SkyEvent.
        val event = e.value as SkyEvent
        val wasActive = active
        active = isSkyActive()
        if (wasActive != active) {
            if (active) {
                // Spawning waits for layout, where width and height are set.
                pendingLayout = true
                invalidate()
            } else {
                removeAllPlanes()
            }
        }
        if (!active) return

        val deltas = event.delta ?: return
        if (deltas.all || deltas.airChanged || deltas.lightChanged) {
            updateLight()
        }
    }

    /**
     * value true means play: existing planes resume and the spawn timer starts listening.
     */
    override fun doContentPlay(value: Boolean) {
        for (plane in planes) {
            plane.setPlaying(value)
        }
        if (value) {
            spawnTimer.start()
            spawnTimer.dispatcher.addEventListener(spawnListener)
        } else {
            spawnTimer.stop()
            spawnTimer.dispatcher.removeEventListener(spawnListener)
        }
    }

    override fun doContentVisible(z: Boolean) {
        // Only becoming visible matters here: old planes are cleared and, if active, reseeded on
        // the next layout.
        if (!z) return

        active = isSkyActive()
        pendingLayout = active
        removeAllPlanes()
        invalidate()
    }

    override fun doDispose() {
        removeAllPlanes()
        spawnTimer.stop()
        super.doDispose()
    }

    override fun doLayout() {
        if (pendingLayout) {
            pendingLayout = false
            if (active) spawnRandomPlanes()
        }
    }

    fun spawnNow() {
        createPlane()
    }

    /**
     * Gives no planes 20% of the time, one 56% of the time and two 24% of the time. Each gets a
     * random progress so it shows up mid-flight.
     */
    private fun spawnRandomPlanes() {
        if (Math.random() < 0.2f) return

        var n = 1
        if (Math.random() < .3f) n = 2
        var i = 0
        while (i < n) {
            val plane = createPlane()
            plane.progress = Math.random().toFloat()
            i++
        }
    }

    /**
     * Ends only because destroy calls removePlane, which shrinks the list each pass.
     */
    private fun removeAllPlanes() {
        while (planes.size != 0) {
            val plane = planes[0]
            plane.destroy()
        }
    }

    private fun createPlane(): Plane {
        val plane = Plane(this)
        // The trace width is set before scale because the scale setter reruns updateSize, so
        // bounds pick up the new trace length. Widths fall in 100 to 500, scales in .56 to 1.12
        // and speeds in 10 to 25.
        plane.setPath(pathGenerator.pickFlightPath())
        plane.trace.setSize((100f + Math.random() * 400f).toFloat(), plane.trace.height)
        plane.scale = RandomUtils.randomFloat(.4f, .8f) * 1.4f
        plane.speed = (10f + Math.random() * 15f).toFloat()
        plane.setPlaying(true)
        addChild(plane.root)
        return plane
    }

    private fun isSkyActive(): Boolean {
        return !skyModel.isFullDay()
    }

    fun getSkyContext(): ClassicSky {
        return sky as ClassicSky
    }

    private fun updateLight() {
        for (plane in planes) {
            plane.updateColors()
        }
    }

    fun getPlaneCount(): Int {
        return planes.size
    }

    fun addPlane(plane: Plane) {
        planes.add(plane)
    }

    /**
     * A plane missing from the list, for example one destroyed twice, is only logged.
     */
    fun removePlane(plane: Plane) {
        val index = planes.indexOf(plane)
        if (index == -1) {
            Log2.info("planeRemoved(), plane not found")
            return
        }
        planes.removeAt(index)
    }

    private inner class SpawnListener : EventListener<Event> {

        override fun onEvent(event: Event) {
            val stage = stage
            if (stage == null) {
                ErrorReporter.instance.report( IllegalStateException("getStage() is null") )
                return
            }
            if (!active) return
            if (Math.random() >= densityFactor) return

            val w = width
            // Skips spawning while the layer has no laid-out width.
            if (w.isNaN()) return
            createPlane()
        }
    }

    companion object {
        /**
         * Equals 60000 in the timer's delay units.
         */
        private val SPAWN_DELAY: Long = 1 * 60 * 1000
    }
}
