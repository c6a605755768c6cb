/*
 * Spawns airplanes on a random timer and tracks them until they are disposed. doInit creates the
 * DelayScript, which must exist before doAttach schedules the first spawn. Each finished delay
 * spawns a plane and schedules the next one, and doDetach cancels the timer and disposes every
 * live plane. spawn picks the height, distance, scale, tilt and side of entry, then nests the
 * plane into the landscape. The planes list stays in step through onPlaneDisposed.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import app.config2.FloatRange
import app.log.Log
import app.random.RandomUtils
import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.script.DelayScript
import rs.lib.script.Script
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapePart

class AirplanesPart : LandscapePart() {
    private var debugPlane: Airplane? = null
    private lateinit var delayScript: DelayScript
    @JvmField
    var yRange = FloatRange(500f, 850f)
    @JvmField
    var distanceRange = FloatRange(400f, 2500f)
    @JvmField
    var identityDistance = 1000f
    @JvmField
    var identityScale = 0.5f
    @JvmField
    var color: Int = 0xC0AC89

    private val planes = ArrayList<Airplane>()

    /**
     * Bounds for the random delay before each spawn, set on delayScript by scheduleSpawn.
     */
    private var delayRange: FloatRange = DELAY_RANGE

    companion object {
        private val DELAY_RANGE = FloatRange(5e3f, 480e3f)
    }

    private fun scheduleSpawn() {
        // Cancelling first keeps at most one spawn pending.
        if (delayScript.isRunning) {
            // already scheduled a spawn
            delayScript.cancel()
        }

        val delay = RandomUtils.randomLongInRange(delayRange)
        delayScript.delay = delay
        delayScript.start()
    }

    override fun doAttach() {
        // delayScript is lateinit, so doInit must have run before this.
        scheduleSpawn()
    }

    override fun doDetach() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // Each dispose removes the last plane through onPlaneDisposed, so taking the last element
        // n times disposes all n planes.
        var n = planes.size
        for (i in 0 until n) {
            val plane = planes[planes.size - 1]
            plane.dispose()
        }
    }

    override fun doDispose() {
        delayScript.onFinishSignal.remove(onDelay)
    }


    override fun doInit() {
        val ticker = context.ticker
        // The 1000 delay is replaced by scheduleSpawn before every start.
        delayScript = DelayScript(1e3.toLong()).apply {
            this.ticker = ticker
            onFinishSignal.add(onDelay)
            play = true
        }
    }

    private val onDelay = object : EventListener<Script.FinishEvent> {
        override fun onEvent(value: Script.FinishEvent?) {
            val script: Script = delayScript
            // A cancelled finish does nothing; otherwise spawning and then rescheduling keeps the
            // timer chain going.
            if (!script.isCancelled) {
                spawn()
                scheduleSpawn()
            }
        }
    }

    override fun doSpecialEvent(eventName: String?): Boolean {
        // A manual spawn leaves the timer untouched.
        if (eventName == "spawnAirplane") {
            spawn()
            return true
        }
        return false
    }

    fun spawn() {

        var y: Float = RandomUtils.floatInRangeWithSeed(yRange) * vectorScale
        val treeRes = CoreGlView.instance.coreTexturesRepo.current()
        val tree = checkNotNull(treeRes.spriteTree)
        val mc = tree.buildByKey("AirplaneMc") as DisplayObjectContainer
        val plane = Airplane(view, mc)
        plane.color = color
        plane.identityDistance = identityDistance
        plane.identityScale = identityScale
        plane.distance = RandomUtils.floatInRangeWithSeed(distanceRange)
        // Scale falls with distance: distance 2000 gives 1000 / 2000 * 0.5 = 0.25.
        plane.scale = plane.identityDistance / plane.distance * plane.identityScale
        plane.autoSizeAndHitArea()
        plane.speed = vectorScale * 0.07f
        plane.manualRotationSpeed = ((Math.PI / 180) * 7.5f).toFloat()
        plane.rotation = 0f
        // 30% of planes get a tilt between -5 and 5 degrees, converted to radians.
        if (Math.random() < 0.3) {
            plane.rotation =
                (RandomUtils.interpolate(-5f, 5f).toDouble() * Math.PI / 180f).toFloat()
        }
        plane.direction = if (Math.random() < 0.5) 1 else 2
        // Direction 2 starts half a width left of the view and moves right; direction 1 starts
        // half a width right of the view and moves left.
        plane.worldX = if (plane.direction == 2) -plane.width / 2 else view.width + plane.width / 2
        plane.worldY = y
        landscape.nestAtDistance(container, plane, plane.distance)
        debugPlane = plane
        plane.onDisposed.add(onPlaneDisposed)
        planes.add(plane)
    }

    private val onPlaneDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            val plane = (value as ActorEvent).actor as LandscapeActor
            // The listener is removed before the list is updated; a plane missing from the list is
            // only logged.
            plane.onDisposed.remove(this)
            val index = planes.indexOf(plane)
            if (index == -1) {
                Log.i("plane not found")
            } else {
                planes.removeAt(index)
            }
        }
    }


}
