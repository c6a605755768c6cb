/*
 * Animates planes in a landscape using two timers, and launches nothing until the plane sprite
 * tree from the preload task has been loaded. On each taxi timer tick a coin flip sends a plane
 * either rolling across on the ground via CarTakeoff or descending via PlaneLanding, both under
 * takeOffMc. When either script finishes, its landscape part is disposed and the taxi timer is
 * started again, so each timer-driven ground launch waits for the previous one to end. The flyover
 * timer slides a smaller plane across under taxiMc and restarts itself on every tick. Attach, play
 * and detach start, restart and stop both timers.
 */
package airport2

import app.config2.DebugFlags
import app.datetime.PeriodicTimer
import app.device2.Assertions
import app.random.RandomUtils
import app.random.WeightedSelector
import app.weighted.WeightedValue
import kotlin.math.floor
import rs.lib.gl.actor.ActorSlideBehavior
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.script.Script
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapePart

class AirportPlanes(name: String, id: String): LandscapePart(name, id) {
    /**
     * scheduleTaxi sets a fresh delay before every start; each tick calls launchRandomFlight.
     */
    private val taxiTimer = app.datetime.PeriodicTimer(1000, 1)
    /**
     * scheduleFlyover sets a fresh 30–120 s delay before every start.
     */
    private val flyoverTimer = app.datetime.PeriodicTimer(1000, 1)
    /**
     * Holds the small 2/3-scale sliding planes built by takeOffAction.
     */
    private val taxiMc = LandscapePart("taxi_mc")
    /**
     * Holds the ground crossings, landings and launchAerobus planes.
     */
    val takeOffMc = LandscapePart("take_off")
    /**
     * Makes the first taxi after each attach wait 1 s instead of 5–20 s; doAttach sets it back to
     * true.
     */
    private var firstLaunch = true

    var sound: SoundManager? = null
        private set
    /**
     * Stays null until the preload task finishes; runIfReady treats null as not loaded, and
     * createSkinPlane calls checkNotNull on it.
     */
    var spriteTree: SpriteTree? = null
        private set
    private var launchCount = 0

    private val taxiTimerListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            launchRandomFlight()
        }
    }

    private val taxiAction = Runnable {
        val plane = createPlane(takeOffMc)
        flyAcross(plane)
    }

    /**
     * Only used for the 60% skin branch of createPlane; the weights sum to 8.2, so fairAir2
     * carries 0.2 of 8.2.
     */
    private val skinPicker = WeightedSelector(arrayOf(
        WeightedValue(1f, "elParaguas"),
        WeightedValue(.5f, "blablaAir"),
        WeightedValue(1f, "repaJet"),
        WeightedValue(.5f, "coronaAir"),
        WeightedValue(1f, "fairAir"),
        WeightedValue(.2f, "fairAir2"),
        WeightedValue(.5f, "oFloat"),
        WeightedValue(.5f, "gotHigh"),
        WeightedValue(1f, "hotWings"),
        WeightedValue(1f, "untitled"),
        WeightedValue(1f, "airAsia"),
    ))

    // Runs the action only once the sprite tree has been loaded
    private fun runIfReady(runnable: Runnable) {
        if (spriteTree == null) return
        runnable.run()
    }

    /**
     * Returns without starting the timer when paused or a debug flag disables animation or
     * taxiing, which ends the taxi chain until play or attach schedules it again.
     */
    private fun scheduleTaxi() {
        if (paused || DebugFlags.noAnimation || DebugFlags.noTaxi) return
        var delay = (RandomUtils.randomFloatBetween(5000f, 20000f)).toLong()
        if (firstLaunch) {
            firstLaunch = false
            delay = 1000
        }
        taxiTimer.setDelay(delay)
        taxiTimer.start()
    }

    /**
     * The finished script must be a RunawayMover or the cast throws; restarting the taxi timer
     * here is what keeps the ground traffic going.
     */
    private val planeFinishedListener = object : Script.Listener {
        override fun onEvent(script: Script) {
            val rs = script as RunawayMover
            rs.landscape.dispose()
            scheduleTaxi()
        }
    }

    /**
     * Flies a plane level at height 18 * vectorScale and speed 595 * vectorScale from one
     * off-screen edge to the other.
     */
    private fun flyAcross(plane: PlanePart) {
        val ac = plane.actor
        val windy = isWindy()
        var vs = vectorScale
        ac.scaleX = -1f
        ac.worldX = -ac.width / 2
        ac.worldY = vs * 18f
        ac.isFlipX = windy
        ac.vx = vs * 595
        ac.vy = 0f
        // Wind reverses the direction: with view width 1000 and actor width 200 the plane starts
        // at 1100 heading left instead of at -100 heading right.
        if (windy) {
            ac.worldX = view.width + ac.width / 2
            ac.vx = -ac.vx
        }
        plane.updateSkinLabels()
        val script = CarTakeoff(plane)
        script.timer.setDelay(10)
        // Limits lie half a plane width beyond each edge, so the script ends only once the plane
        // is fully off screen.
        script.leftLimit = -ac.width / 2
        script.rightLimit = view.width + ac.width / 2
        vs = vectorScale
        script.onFinishCallback = planeFinishedListener
        plane.playScript(script)
    }

    /**
     * Same handling as planeFinishedListener, attached to landings so they also restart the taxi
     * timer.
     */
    private val flightFinishedListener = object : Script.Listener {
        override fun onEvent(script: Script) {
            val rs = script as RunawayMover
            rs.landscape.dispose()
            scheduleTaxi()
        }
    }

    /**
     * Starts the plane above the ground and sinks it at 56 * vectorScale while it crosses, with
     * Boing1 moving slightly faster.
     */
    private val flyInAction = Runnable {
        val plane = createPlane(takeOffMc)
        val ac = plane.actor
        val windy = isWindy()
        var vs = vectorScale
        ac.scaleX = -1f
        ac.worldX = -ac.width / 2

        var vsNormal = 18.0
        // With vectorScale 1 the start height lies between 18 - 140 = -122 and 18 - 70 = -52, so
        // the plane descends toward groundY 18.
        ac.worldY = (vsNormal - ((70 + (Math.random()) * 70) * vs)).toFloat()
        ac.isFlipX = windy
        var vx = if (plane.isBoing1()) 375f else 350f
        ac.vx = vectorScale * vx
        ac.vy = vectorScale * 56f
        if (windy) {
            ac.worldX = view.width + ac.width / 2
            ac.vx = -ac.vx
        }
        plane.updateSkinLabels()
        val script = PlaneLanding(plane)
        script.timer.setDelay(10)
        // The extra 200 * vectorScale lets a plane heading left run further past the left edge
        // before the script ends.
        script.leftLimit = -ac.width / 2 - 200.0f * vectorScale
        script.rightLimit = view.width + ac.width / 2
        script.groundY = vectorScale * vsNormal.toFloat()
        script.onFinishCallback = flightFinishedListener
        plane.playScript(script)
    }

    /**
     * Reschedules even when the sprite tree is not loaded yet and nothing was launched, so
     * flyovers keep being attempted.
     */
    private val flyoverTimerListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            runIfReady(takeOffAction)
            scheduleFlyover()
        }
    }

    /**
     * Slides a 2/3-scale plane across at 80 * vectorScale near height 5 * vectorScale, starting on
     * either side at random.
     */
    private val takeOffAction = Runnable {
        val plane = createPlane(taxiMc)

        val ac = plane.actor
        ac.scaleX = -2f / 3f
        ac.scaleY = 2f / 3f
        val plus = Math.random() < 0.5
        // This margin places the start and end points beyond the screen edges and also serves as
        // the fade distance.
        val sf = 100.0f * vectorScale
        val script = ActorSlideBehavior(ac)
        script.startX = -ac.width / 2 - sf
        script.endX = view.width + ac.width / 2 + sf
        script.screenWidth = view.width.toFloat()
        script.fadeDistance = sf
        ac.worldX = script.startX
        ac.vx = vectorScale * 80.0f
        // When plus is true the plane starts at endX and moves left, and isFlipX follows the same
        // flag.
        if (plus) {
            ac.worldX = script.endX
            ac.vx = -ac.vx
        }
        plane.updateSkinLabels()
        ac.worldY = vectorScale * 5f
        ac.isFlipX = plus
        plane.updateSkinLabels()
        script.onFinishCallback = planeDisposer
        plane.playScript(script)
    }

    /**
     * Relies on the actor's data holding its PlanePart; nothing is rescheduled here because the
     * flyover timer restarts on its own tick.
     */
    private val planeDisposer = object : Script.Listener {
        override fun onEvent(script: Script) {
            val ac = (script as ActorSlideBehavior).actor
            val plane = ac.data as PlanePart
            plane.dispose()
        }
    }

    private val planeNames = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
    /**
     * Even odds between a ground crossing and a landing.
     */
    private fun launchRandomFlight() {
        launchCount++
        if (Math.random() < .5) {
            runIfReady(taxiAction)
        } else {
            runIfReady(flyInAction)
        }
    }

    /**
     * Unlike scheduleTaxi this ignores the noTaxi flag.
     */
    private fun scheduleFlyover() {
        if (paused || DebugFlags.noAnimation) return
        val delay = (RandomUtils.randomFloatBetween(30000f, 120000f)).toLong()
        flyoverTimer.setDelay(delay)
        flyoverTimer.start()
    }

    /**
     * 60% of planes get a weighted skin on the FantasyAerobus body, the other 40% one of the four
     * planeNames with equal chance.
     */
    private fun createPlane(parent: LandscapePart): PlanePart {
        val r = Math.random()
        val plane = if (r < .6) {
            val skinKey = skinPicker.pick()
            createSkinPlane(parent, skinKey)
        } else {
            val n = planeNames.size
            // Math.random is below 1, so the index is always 0 to 3.
            val planeName = planeNames[floor(Math.random() * n).toInt()]
            val v = PlanePart(planeName)
            parent.add(v)
            v
        }
        plane.updateLight()
        return plane
    }

    /**
     * Any positive wind speed flips the direction of crossings and landings.
     */
    private fun isWindy(): Boolean {
        return context.windSpeed > 0
    }

    /**
     * Listeners are added each attach and removed in doDetach, so repeated attach and detach
     * cycles do not stack them.
     */
    override fun doAttach() {
        firstLaunch = true
        launchCount = 0
        if (isPlay) {
            scheduleTaxi()
            scheduleFlyover()
        }
        taxiTimer.onTick.add(taxiTimerListener)
        flyoverTimer.onTick.add(flyoverTimerListener)
    }

    /**
     * Loading the planes folder fills spriteTree on finish, which unblocks every runIfReady
     * launch.
     */
    override fun doCreatePreloadTask(): Task2 {
        val path = landscape.assetsTextureDir + "/planes"
        val renderer = landscape.renderer
        val task = SpriteTreeDiskLoadTask(renderer, path, 4)
        val result = task
        result.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                spriteTree = result.spriteTree
            }
        }
        return result
    }

    override fun doDetach() {
        taxiTimer.onTick.remove(taxiTimerListener)
        flyoverTimer.onTick.remove(flyoverTimerListener)
        taxiTimer.stop()
        flyoverTimer.stop()
    }

    /**
     * Disposing the sprite tree sets it to null, so later launches are skipped by runIfReady.
     */
    override fun doDispose() {
        sound?.stop()
        sound = null
        spriteTree?.dispose()
        spriteTree = null
    }

    override fun doInit() {
        sound = SoundManager(soundManager, 0)
    }

    /**
     * Resuming schedules both timers anew with fresh random delays.
     */
    override fun doPlay(play: Boolean) {
        sound?.setLooping(play)
        if (play) {
            scheduleTaxi()
            scheduleFlyover()
        } else {
            taxiTimer.stop()
            flyoverTimer.stop()
        }
    }

    /**
     * Debug keys: q for a ground crossing, w for a landing and e for a flyover; any other event
     * returns false.
     */
    override fun doSpecialEvent(event: String?): Boolean {
        when {
            Assertions.areEqual(event, "q") -> {
                runIfReady(taxiAction)
                return true
            }

            Assertions.areEqual(event, "w") -> {
                runIfReady(flyInAction)
                return true
            }

            Assertions.areEqual(event, "e") -> {
                runIfReady(takeOffAction)
                return true
            }
        }
        return false
    }

    override fun doStart() {
    }

    /**
     * Grafts the named skin from the sprite tree onto a FantasyAerobus actor; the tree must
     * already be loaded.
     */
    fun createSkinPlane(parent: LandscapePart, skinName: String): PlanePart {
        val plane = PlanePart("FantasyAerobus")
        parent.add(plane)
        val ac = plane.actor
        val container = ac.container
        val partContainer = checkNotNull(spriteTree).addChildByKey(container, skinName) as DisplayObjectContainer
        partContainer.name = "skin"
        val turbine = partContainer.getChildByNameOrNull("turbine")
        // The turbine is moved from the skin into the actor's container while keeping its
        // on-screen position, by going through global coordinates, and then becomes the plane's
        // overlay.
        val globalCoord = Matrix2()
        if (turbine != null) {
            turbine.localToGlobal(globalCoord, globalCoord)
            container.addChild(turbine)
            container.globalToLocal(globalCoord, globalCoord)
            turbine.setX(globalCoord.x)
            turbine.setY(globalCoord.y)
            plane.overlay = turbine
        }
        val tailLabel = partContainer.getChildByNameOrNull("tailLabel")
        val mask = partContainer.getChildByNameOrNull("tailPaint")
        // The tail label is clipped to the tail paint, only when the skin has both.
        if (tailLabel != null && mask != null) {
            tailLabel.mask = mask
        }
        return plane
    }

    /**
     * Builds a plain Aerobus1 without runIfReady and starts it 400 * vectorScale in, rolling right
     * with a takeoff point set at -400.
     */
    fun launchAerobus() {
        val name = planeNames[0]
        val plane = PlanePart(name)
        takeOffMc.add(plane)
        val ac = plane.actor
        var vs = vectorScale
        ac.scaleX = -1f
        ac.worldX = 400.0f * vectorScale
        ac.worldY = vectorScale * 18f
        ac.vx = vs * 595
        ac.vy = 0f
        val script = CarTakeoff(plane)
        script.setTakeoffX(-400f)
        script.timer.setDelay(10)
        script.leftLimit = -ac.width / 2
        script.rightLimit = view.width + ac.width / 2
        vs = vectorScale
        script.onFinishCallback = planeFinishedListener
        plane.playScript(script)
    }

    fun triggerTaxi() {
        runIfReady(taxiAction)
    }

    /**
     * A tap on the airport lights sends a plane taxiing.
     */
    fun onTap() {
        triggerTaxi()
    }

    companion object {
        /**
         * Held in the companion, so one flag is shared by every instance; when true, both
         * schedulers return without starting their timers.
         */
        private var paused = false
    }

    /**
     * Adds taxiMc first, then takeOffMc.
     */
    init {
        add(taxiMc)
        add(takeOffMc)
    }
}
