/*
 * Plays a promo sequence on the ocean landscape as a ticked state machine. onSetup pins the clock
 * and the moment, loads canned current and forecast weather and requests the summer season, and
 * onBegin then sets phase 1 and arms the animal-jump countdown. Each tick moves through phases 1
 * to 4: phase 2 fast-forwards local time into the evening, phase 3 fast-forwards it faster into a
 * later day, and phase 4 waits five seconds before finish(). Apart from the phases, a countdown
 * spawns the next animal from the animals array every 5000 ms of ticker time, cycling through the
 * array.
 */
package app.ocean

import animal.OceanAnimal
import animal.OceanLandscape
import animal.OceanPart
import app.config2.Dispatcher
import app.config2.Log2
import app.core.HostController
import app.datetime.TimeUtils
import app.time.TimeScale
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.Matrix2
import yo.lib.debug.DebugWeatherUtil

class OceanPromoScenario(host: PromoController) : PromoScript(host) {

    /**
     * 0 after onSetup and 1 from onBegin; onTick then moves it through 2, 3 and 4.
     */
    private var phase = 0
    /**
     * Wall-clock millis when the current phase began; only phase 4 reads it.
     */
    private var phaseStartTime = 0L

    /**
     * Spawned strictly in index order; each spec's scale also sets where on screen the animal
     * appears.
     */
    private val animals: Array<AnimalSpec> = arrayOf(
        AnimalSpec().apply {
            name = "Dolphin"
            direction = 2
            worldZ = 50f
            scale = 0.7f
        },
        AnimalSpec().apply {
            name = "Dolphin"
            direction = 1
            worldZ = 100f
            scale = 0.4f
        },
        AnimalSpec().apply {
            name = "WhaleTail"
            direction = 2
            worldZ = 120f
            scale = 0.6f
        },
        AnimalSpec().apply {
            name = "WhaleProfile"
            direction = 2
            worldZ = 150f
            scale = 0.5f
        }
    )

    /**
     * Stays -1, so no jump is pending, until onBegin arms it.
     */
    private var nextJumpDelay: Long = -1L
    private var jumpIndex = 0

    private fun resetJumpDelay() {
        nextJumpDelay = 5000L
    }

    private fun spawnNextAnimalJump() {
        Log2.log("spawnNextAnimalJump()")

        val landscape = controller.app.glHost.screen.landscape
        // Throws ClassCastException unless the current landscape is an OceanLandscape.
        val lp = landscape as OceanLandscape
        val view = lp.renderer
        val part = lp.oceanPart

        val animalSpec = animals[jumpIndex]
        jumpIndex += 1

        // Only the x of the point is used, as width times scale; the y is 0.
        val p = Matrix2(view.width * animalSpec.scale, 0f)
        // animalInfos needs an entry for every name used in animals; a missing one gives null and
        // the cast throws.
        val v = OceanPart.animalInfos[animalSpec.name] as OceanAnimal.Companion.AnimalInfo
        val animal = OceanAnimal(part, animalSpec.name, v)
        animal.direction = animalSpec.direction
        animal.worldZ = animalSpec.worldZ
        // E.g. scale 0.7 on a view 1000 wide puts the point at global x 700, which is then turned
        // into the container's local x.
        animal.screenX = part.container.globalToLocal(p, p).x

        part.container.addChild(animal)
        animal.startJump()

        if (jumpIndex == animals.size) {
            jumpIndex = 0
        }

        // After the wrap above, jumpIndex is always below animals.size, so every spawn re-arms the
        // 5000 ms delay and the four animals repeat without end.
        if (jumpIndex < animals.size) {
            resetJumpDelay()
        }
    }

    override fun onTick(event: Event) {
        super.onTick(event)

        val lm = controller.app.model
        val moment = lm.momentModel
        val dt = moment.moment

        // A negative delay means no jump is pending; the spawn fires once, on the tick where the
        // countdown reaches zero.
        if (nextJumpDelay > 0L) {
            nextJumpDelay -= ticker.deltaMs
            if (nextJumpDelay <= 0L) {
                nextJumpDelay = 0L
                spawnNextAnimalJump()
            }
        }

        // Phase 1 lasts a single tick: it only moves to phase 2 and restarts the phase clock.
        if (phase == 1) {
            System.currentTimeMillis()
            phase = 2
            phaseStartTime = System.currentTimeMillis()
            return
        }

        if (phase == 2) {
            val dtMs = ticker.deltaMs
            // The step is 1200000 * deltaMs / 1000 / TimeScale.factor; with factor 1 and a 16 ms
            // tick that is 19200, added to the local time.
            val seconds = (1200000 * dtMs / 1000f / TimeScale.factor).toLong()
            val newTime = dt.getLocalTimeFromGmt() + seconds
            dt.setLocalTime(newTime)
            dt.notifyChanged()

            moment.markAllChanged()
            moment.cancelValidation()

            val hour = TimeUtils.getHours(newTime)
            val min = TimeUtils.getMinutes(newTime)
            // Moves on only when, on the same tick, the hour is at least 20 and the minute is
            // above 18: 20:19 moves on, but 20:18 and 21:05 do not.
            if (hour < 20 || min <= 18) {
                return
            }

            phase = 3
            phaseStartTime = System.currentTimeMillis()
            return
        }

        if (phase == 3) {
            val dtMs = ticker.deltaMs
            // Twelve times the phase-2 rate, so days pass quickly.
            val seconds = (14400000 * dtMs / 1000f / TimeScale.factor).toLong()
            val newTime = dt.getLocalTimeFromGmt() + seconds
            dt.setLocalTime(newTime)
            dt.notifyChanged()

            moment.markAllChanged()
            moment.cancelValidation()

            val day = TimeUtils.getDate(newTime)
            val hour = TimeUtils.getHours(newTime)
            val min = TimeUtils.getMinutes(newTime)
            // All three must hold at once: day at least 11, hour at least 15, minute above 0. So
            // the 11th at 15:01 moves on, but the 11th at 16:00 does not.
            if (day < 11 || hour < 15 || min <= 0) {
                return
            }

            phase = 4
            phaseStartTime = System.currentTimeMillis()
            return
        }

        if (phase == 4) {
            val now = System.currentTimeMillis()
            // Holds for five seconds of wall-clock time before finishing.
            if (now - phaseStartTime < 5000L) {
                return
            }
            finish()
        }
    }

    override fun doFinish() {
    }

    override fun onSetup() {
        phase = 0

        val lm = controller.app.model
        val lc = lm.location
        val mm = lm.momentModel

        val moment = mm.moment
        val tz = moment.timeZone

        val currentGmt = TimeUtils.makeTime(2014, 9, 9, 5, 12, 0)
        val offsetMs = (lc.requireCurrentInfo().getTimeOffsetHours() * TimeUtils.HOUR_MS).toLong()
        // Subtracts the location's offset in hours, scaled by HOUR_MS, from the fixed GMT moment
        // before setting the clock's now.
        TimeUtils.setNow(currentGmt - offsetMs)

        val gmt = TimeUtils.makeTime(2014, 9, 10, (18 - tz).toInt(), 40, 0) - tz.toInt()
        mm.moment.setGmt(gmt)

        // Opens the landscape; onBegin is reached later, through PromoScript, once the landscape
        // and season are ready.
        awaitSeasonSignal("com.yowindow.ocean", "summer")

        var currentJson = controller.loadWeatherJson("currentForPromo")
        currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, gmt)
        lc.updater.weather.setJson(currentJson)

        var forecastJson = controller.loadWeatherJson("forecastForPromo")
        // checkNotNull throws IllegalStateException if adjusting the forecast start time yields
        // null.
        forecastJson = checkNotNull(DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, tz))
        lc.updater.forecast.setJson(forecastJson)

        val dispatcher = Dispatcher.main()
        // Runs on the main dispatcher after onSetup returns, and throws if the location has no
        // main info by then.
        dispatcher.post {
            val info = lc.getMainInfo() ?: throw IllegalStateException("Required value was null.")
            info.setName(controller.settings.getCityName("ocean_sunrise"))

            val guiController = HostController.instance()
            val rm = guiController.model
            val locationManager = rm.locationManager
            locationManager.notifyRecentsChanged()
            locationManager.flushPendingUpdate()
        }
    }

    override fun onBegin() {
        phase = 1
        phaseStartTime = System.currentTimeMillis()

        // The first animal jumps 5000 ms of ticker time after playback begins.
        resetJumpDelay()

        val landscape = controller.app.glHost.screen.landscape
        val lp = landscape as OceanLandscape
    }

    /**
     * Defaults to a Dolphin at scale 0.5, worldZ 100 and direction 2; each entry in animals
     * overrides all four fields.
     */
    class AnimalSpec {
        var name: String = "Dolphin"
        var scale: Float = 0.5f
        var worldZ: Float = 100f
        var direction: Int = 2
    }
}
