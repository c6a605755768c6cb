/*
 * Runs the ocean's moving life: vessels, dolphins and whales spawned into this part's container on
 * per-name timers. Two static tables give each vessel or animal its parameters, and nextSpawnTimes
 * holds the clock time each name is next due. Attaching zeroes every timer, derives speedScale
 * from the vessel table, fills the water once and then hooks tick30, which spawns whatever is due
 * and reschedules it. Interval helpers stretch or shrink the waits by sun elevation, and
 * speedScale rescales vessel waits. Special vessels such as the Titanic, Iceberg, YellowSubmarine
 * and warships appear only through explicit calls or special events.
 */
package animal

import animal.OceanAnimal.Companion.AnimalInfo
import astro.RiseSetTimes
import common.Clock
import app.config2.DebugFlags
import app.config2.FloatRange
import app.json2.JsonUtils
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import app.landscape4.LandscapeDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.SpriteTree
import rs.lib.task2.Task2
import app.sprite.SpriteTreeDownloadTask2
import app.datetime.TimeUtils
import app.ocean2.Duck
import app.ocean2.DuckVessel
import app.ocean2.Goose
import app.ocean2.Ship
import app.ocean2.SinkingVessel
import app.ocean2.SwimmingCreature
import app.ocean2.VesselActor
import app.ocean2.VesselActor.Companion.PlacementMode
import app.ocean2.VesselActor.Companion.VesselInfo
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.AppdataServer
import yo.lib.mp.gl.landscape.core.LandscapePart

class OceanVesselsPart(
    private val water: WaterLayer
) : LandscapePart("life") {

    /**
     * Clock time recorded when landscape play stops; it stays 0 until the first pause, so the
     * first resume after attach always counts as a long gap.
     */
    private var lastCheckTime: Long = 0
    /**
     * Divisor used by applySpeedScale, set once in doAfterAttach; 1 means vessel intervals pass
     * through unchanged.
     */
    private var speedScale: Float = 1.0f
    /**
     * Next due time per vessel or animal name. tick30 reads it with a throwing lookup, so every
     * name in both tables must be filled before tick30 is registered.
     */
    private val nextSpawnTimes: HashMap<String, Long> = HashMap()
    /**
     * Set only when the preload download finishes without error or cancellation; doDispose checks
     * isInitialized before disposing it.
     */
    lateinit var spriteTree: SpriteTree

    /** The water the life swims in. */
    val waterLayer: WaterLayer
        get() = water

    /**
     * These maps live in the companion, so changes to an info object (maxX, zRange) are seen by
     * every instance of this part and by later spawns.
     */
    companion object {
        val seaLifeInfos: HashMap<String, AnimalInfo> = hashMapOf(
            "Dolphin" to AnimalInfo(120f, FloatRange(50f, 300f), 6, 0.75f, 1f, 1.8f, FloatRange(0.5f, 1.6f), 0.6f, 1f),
            "KillerWhale" to AnimalInfo(360f, FloatRange(50f, 300f), 8, 0.8f, 1f, 1.8f, FloatRange(0.3f, 1.2f), 0.5f, 1.75f),
            "WhaleTail" to AnimalInfo(720f, FloatRange(50f, 300f), 8, 2f, 0f, 0.5f, FloatRange(0.7f, 1f), 1f, 0.5f),
            "WhaleProfile" to AnimalInfo(960f, FloatRange(50f, 300f), 20, 2.5f, -0.5f, -1.5f, FloatRange(0.8f, 1.1f), 1f, -2.6f)
        )

        /**
         * Keyed by name; the prefix predicates below choose each entry's actor class and timing
         * rules, so a new name's prefix decides how it behaves.
         */
        private val vesselInfos: HashMap<String, VesselInfo> = hashMapOf(
            "Speedboat1" to SmallSpeedboatInfo(9, -0.1f),
            "Speedboat2" to SpeedboatInfo(15, -0.1f),
            "Speedboat3" to SpeedboatInfo(12, -0.1f),
            "Speedboat4" to SmallSpeedboatInfo(8, -0.1f),
            "Speedboat5" to SpeedboatInfo(12, -0.03f),
            "Speedboat6" to SpeedboatInfo(14, -0.2f),
            "Speedboat7" to SmallSpeedboatInfo(9, -0.1f),
            "Speedboat8" to SpeedboatInfo(15, -0.15f),
            "Speedboat9" to SmallSpeedboatInfo(9, -0.15f),
            "Yacht1" to YachtInfo(14, -0.02f),
            "Yacht2" to YachtInfo(15, -0.05f),
            "Yacht3" to YachtInfo(10, -0.06f),
            "Yacht4" to YachtInfo(15, -0.05f),
            "Yacht5" to YachtInfo(14, -0.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -0.02f),
            "SailingShip1" to YachtInfo(38, -0.05f),
            "SailingShip2" to YachtInfo(35, -0.05f),
            "PirateShip1" to VesselInfo(10200f, 24f, FloatRange(400f, 1000f), 0f, 35, 0, -0.05f),
            "Boat1" to BoatInfo(240f, 60f, 18, -0.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -0.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -0.05f),
            "Tugboat1" to BoatInfo(240f, 64f, 23, -0.0f),
            "YellowSubmarine" to VesselInfo(0f, 150f, FloatRange(200f, 200f), 0f, 16, 50, -0.20f),
            "Carrier1" to CargoShipInfo(360f, 100f, 100, -0.03f),
            "Carrier2" to CargoShipInfo(360f, 100f, 100, -0.01f),
            "Carrier3" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier4" to CargoShipInfo(360f, 100f, 100, -0.15f),
            "Carrier5" to CargoShipInfo(360f, -100f, 100, -0.13f),
            "Carrier6" to CargoShipInfo(360f, 100f, 100, -0.14f),
            "Carrier7" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier8" to CargoShipInfo(360f, 100f, 100, -0.06f),
            "ContainerShip1" to CargoShipInfo(360f, 100f, 100),
            "ContainerShip2" to CargoShipInfo(360f, 100f, 85),
            "ContainerShip3" to CargoShipInfo(360f, 100f, 80, -0.01f),
            "MotorVessel" to CargoShipInfo(360f, 100f, 100),
            "Titanic" to VesselInfo(900f, 720f, FloatRange(750f, 750f), 0f, 150, 10000, -0.18f),
            "Iceberg" to VesselInfo(900f, 360f, FloatRange(750.1f, 750.1f), 0f, 50, 10000, 0f),
            "Ferry1" to CargoShipInfo(360f, 100f, 75, -0.06f),
            "Ferry2" to CargoShipInfo(360f, 100f, 85, -0.12f),
            "WarShip1" to WarShipInfo(45, 450f, -0.16f),
            "WarShip2" to WarShipInfo(55, 350f, -0.16f),
            "WarShip3" to WarShipInfo(65, 300f, -0.16f),
            "WarShip4" to WarShipInfo(85, 250f, -0.16f),
            "Submarine1" to WarShipInfo(85, 300f, -0.2f)
        )

        /**
         * Matches case-insensitively on the name prefix, so "PirateShip1" counts as a yacht for
         * actor choice and for the interval rules.
         */
        private fun isYachtOrSailing(name: String): Boolean =
            name.startsWith("Yacht", true) || name.startsWith("Sailing", true) || name.startsWith("Pirate", true)

        /**
         * These names are skipped by spawnDueVessels, by the speedScale sum and, through
         * skipSpecial, by tick30.
         */
        private fun isSpecialVessel(name: String): Boolean =
            name == "Titanic" || name == "Iceberg" || name == "YellowSubmarine" || isWarShip(name)

        private fun isSpeedboat(name: String): Boolean =
            name.startsWith("Speedboat", true)

        private fun isWarShip(name: String): Boolean =
            name.startsWith("WarShip", true) || name == "Submarine1"

        /**
         * Each preset fixes every VesselInfo argument except the speed and water values given per
         * entry.
         */
        class SmallSpeedboatInfo(maxSpeed: Int, deltaWater: Float) : VesselInfo(
            60f, 300f, FloatRange(150f, 500f), -0.5f, maxSpeed, 0, deltaWater
        )

        class SpeedboatInfo(maxSpeed: Int, deltaWater: Float) : VesselInfo(
            60f, 150f, FloatRange(300f, 500f), -0.5f, maxSpeed, 0, deltaWater
        )

        class YachtInfo(maxSpeed: Int, deltaWater: Float) : VesselInfo(
            360f, 24f, FloatRange(400f, 1000f), 0f, maxSpeed, 0, deltaWater
        )

        class BoatInfo(minHeadLength: Float, minHeadWidth: Float, maxSpeed: Int, deltaWater: Float) : VesselInfo(
            minHeadLength, minHeadWidth, FloatRange(400f, 1000f), 0f, maxSpeed, 50, deltaWater
        )

        class CargoShipInfo(minHeadLength: Float, minHeadWidth: Float, maxSpeed: Int, deltaWater: Float = 0f) : VesselInfo(
            minHeadLength, minHeadWidth, FloatRange(1500f, 4400f), -0.6f, maxSpeed, 10000, deltaWater
        )

        class WarShipInfo(maxSpeed: Int, avgSpeed: Float, deltaWater: Float) : VesselInfo(
            0f, avgSpeed, FloatRange(400f, 750f), 0f, maxSpeed, 99, deltaWater
        )
    }

    init {
        preloadTaskTimeoutMs = 2000
    }

    /**
     * Starts from info.delay and halves it only for dolphins while the sine of the sun's elevation
     * lies in [0, 0.25), that is, with the sun at or a little above the horizon; every other case
     * returns the delay unchanged.
     */
    private fun computeSeaLifeInterval(name: String, info: AnimalInfo): Float {
        var interval = info.delay
        val sunElevation = view.context.momentModel.getAstro().getSunState().position.elevation
        val sinVal = sin(sunElevation * 0.017453292f)
        if (sinVal >= 0 && sinVal < 0.25 && name == "Dolphin") {
            interval *= 0.5f
        }
        return interval
    }

    /**
     * Yacht, sailing and pirate names first pass through Duck.correctSpawnInterval. Then, when the
     * sun is below the horizon (negative sine), yacht-like and speedboat intervals are multiplied
     * by four, for example 60 becomes 240.
     */
    private fun computeVesselInterval(name: String, info: VesselInfo): Float {
        var interval = info.spawnInterval
        if (isYachtOrSailing(name)) {
            interval = Duck.correctSpawnInterval(view.context, interval)
        }
        val sunElevation = view.context.momentModel.getAstro().getSunState().position.elevation
        val sinVal = sin(sunElevation * 0.017453292f)
        if (sinVal < 0 && (isYachtOrSailing(name) || isSpeedboat(name))) {
            interval *= 4
        }
        return interval
    }

    /**
     * Computes (base + ref - ref*t) / t. With t = 1 the base is returned; with base 60, ref 10 and
     * t 2 the result is (60 + 10 - 20) / 2 = 25. The result can drop below zero when t > 1 and ref
     * is large.
     */
    private fun applySpeedScale(baseSpeed: Float, refSpeed: Float): Float {
        val t = speedScale
        return (baseSpeed + refSpeed - refSpeed * t) / t
    }

    /**
     * On resume, if more than 600000 clock units have passed since the pause, the water is cleared
     * and refilled as if freshly opened; shorter pauses leave the scene as it was.
     */
    private fun onLandscapePlayChange(value: Any?) {
        if (view.landscape.isPlay) {
            val currentTime = Clock.now()
            if (currentTime - lastCheckTime > 600000) {
                container.removeChildren()
                spawnDueVessels(currentTime)
            }
        } else {
            lastCheckTime = Clock.now()
        }
    }

    // Lets the Titanic appear at most once every two days, around the weekday's sun times
    private fun updateTitanicSchedule() {
        // Throws when no location info is available, so this must only run after the environment
        // model has one.
        val locInfo = context.environmentModel.getCurrentInfo() ?: throw IllegalStateException("Required value was null.".toString())
        val landscapeInfo = landscape.requestInfo()
        val json = landscapeInfo.customJson
        // Time of the last schedule check, kept in the landscape's custom JSON; 0 means none was
        // stored.
        val prevTimestamp = JsonUtils.getLong(json, "titanicTimestamp", 0)
        val timeOffset = locInfo.getTimeOffsetHours()
        val adjustedTime = TimeUtils.getLocalNow(timeOffset)
        // Once stored, nothing else happens until 172800000 ms of local time have passed since it.
        if (prevTimestamp > 0 && adjustedTime - prevTimestamp < 172800000L) {
            return
        }
        // The new timestamp is written to the landscape only when one of the two branches below is
        // taken, and it is written even if special events are not allowed to show.
        val newJson = JsonUtils.toMap(json).toMutableMap()
        JsonUtils.putLong(newJson, "titanicTimestamp", adjustedTime)
        val dayStart = TimeUtils.getDayStart(adjustedTime)
        val dayStartGmt = TimeUtils.localToUtc(dayStart, timeOffset)
        val dayOfWeek = TimeUtils.getDayOfWeek(dayStart)
        // The rise time is added to dayStart, so this branch needs local day 2 and a moment before
        // that day's sunrise.
        if (dayOfWeek == 2 &&
            adjustedTime < RiseSetTimes(locInfo.getGeoInfo(), dayStartGmt, timeOffset, "sunRiseSet").getRiseTime() + dayStart) {
            if (context.canShowSpecialEvents()) {
                spawnIcebergAndTitanic(true)
            }
            landscapeInfo.customJson = JsonObject(newJson)
            landscapeInfo.apply()
            return
        }
        // For day 1 this gives 0, so the check below compares against today's sunset; for day 3 it
        // gives 5, a day still in the future, so the check fails.
        val daysToSunday = (8 - dayOfWeek) % 7
        val scheduledTime = dayStart + daysToSunday * TimeUtils.DAY_MS
        val scheduledGmt = TimeUtils.localToUtc(scheduledTime, timeOffset)
        val riseSetToday = RiseSetTimes(locInfo.getGeoInfo(), scheduledGmt, timeOffset, "sunRiseSet")
        // Passes only after the target day's set time plus 1800000 ms.
        if (adjustedTime > scheduledTime + riseSetToday.getSetTime() + 1800000L) {
            if (context.canShowSpecialEvents()) {
                spawnIcebergAndTitanic(true)
            }
            landscapeInfo.customJson = JsonObject(newJson)
            landscapeInfo.apply()
        }
    }

    private fun spawnSeaLife(name: String, info: AnimalInfo) {
        val windInfo = context.weather
        // Strong wind suppresses dolphins above speed 13 and whale tails above 16; other animals
        // appear whatever the wind.
        if (windInfo.wind.speed.value > 13 && name == "Dolphin") {
            return
        }
        if (windInfo.wind.speed.value > 16 && name == "WhaleTail") {
            return
        }

        val animal = OceanAnimal(this, name, info)
        animal.alignScreenX()
        container.addChild(animal)
        animal.startJump()

        // A dolphin brings two more at its x, z and direction. Each delay adds 400 to 1399 to the
        // previous one, for example 700 then 1700.
        if (name == "Dolphin") {
            val xPos = animal.screenX
            val zPos = animal.worldZ
            val direction = animal.direction
            var delayTime = 0L
            for (i in 0 until 2) {
                delayTime += Random.nextLong(1000L) + 400L
                landscape.threadController.scheduleDelayed({
                    // The delayed task may run after this part is disposed, so it adds nothing
                    // then.
                    if (!isDisposed) {
                        val dolphin = OceanAnimal(this, name, info)
                        dolphin.direction = direction
                        dolphin.placeAt(xPos, zPos, 0.2f)
                        container.addChild(dolphin)
                        dolphin.startJump()
                    }
                }, delayTime)
            }
        }
    }

    /**
     * Always uses the Yacht4 entry, heading in direction 2, and places it at 39% of the stage
     * width converted into container coordinates.
     */
    private fun spawnYacht(zPos: Float, shouldExit: Boolean) {
        val yachtInfo = vesselInfos["Yacht4"] as VesselInfo
        val yacht = Duck(this, "Yacht4", yachtInfo)
        yacht.direction = 2
        yacht.worldZ = zPos
        val point = Matrix2(context.stage.width * 0.39f, 0f)
        val localPoint = container.globalToLocal(point, point)
        yacht.screenX = localPoint.x
        container.addChild(yacht)
        if (shouldExit) {
            yacht.startExit()
        }
    }

    private fun spawnVessel(
        name: String,
        info: VesselInfo,
        placement: PlacementMode,
        currentTime: Long,
        skipSpecial: Boolean = true,
        isExiting: Boolean = true
    ): VesselActor? {
        // skipSpecial set to true excludes the special vessels (Titanic, Iceberg, YellowSubmarine,
        // warships) and returns null; callers that need them pass false.
        if (skipSpecial && isSpecialVessel(name)) {
            return null
        }

        // Order matters: Titanic and YellowSubmarine are matched by exact name before the prefix
        // checks, and any name that matches no prefix gets a SwimmingCreature.
        val vessel: VesselActor = when {
            name == "Titanic" -> Ship(this, name, info)
            name == "YellowSubmarine" -> SinkingVessel(this, name, info)
            isSpeedboat(name) -> {
                // Gives a value in [240, 360). It is written into the shared info, so it carries
                // over to later spawns of that speedboat.
                val randomFactor = ((Random.nextFloat() - 0.5f) * 0.4f + 1.0f) * 300f
                info.maxX = randomFactor
                Goose(this, name, info)
            }
            isYachtOrSailing(name) -> Duck(this, name, info)
            isWarShip(name) -> DuckVessel(this, name, info)
            else -> SwimmingCreature(this, name, info)
        }

        // Placement must happen before the scheduling below, which reads the vessel's relativeX
        // and screenWidthUnits.
        vessel.placeHorizontally(placement)
        container.addChild(vessel)

        // Only exiting vessels reschedule their name. A non-exiting spawn leaves the timer as it
        // was.
        if (isExiting) {
            vessel.startExit()
            val screenScale = vessel.screenWidthUnits
            // scaledVariance lies in [0.75, 1.25), so the next wait is jittered by up to a quarter
            // either way.
            val randomVariance = (Random.nextFloat() - 0.5f) * 0.25f
            val scaledVariance = 1.0f + randomVariance * 2.0f

            // A vessel placed inside the landscape still has (1 - relativeX) of its crossing left.
            // With scaledInterval 40, screenScale 20 and relativeX 0.25 the wait is 40 + 15 = 55,
            // times 1000 times the variance, counted from Clock.now().
            if (placement != PlacementMode.OFFSCREEN_DELAYED &&
                placement != PlacementMode.OFFSCREEN_LANDSCAPE &&
                placement != PlacementMode.OFFSCREEN_INSTANT) {

                val interval = computeVesselInterval(name, info)
                val scaledInterval = applySpeedScale(interval, screenScale)
                val relativeX = vessel.relativeX
                val totalDelay = scaledInterval + screenScale * (1.0f - relativeX)
                nextSpawnTimes[name] = Clock.now() + (totalDelay * 1000f * scaledVariance).toLong()
            } else {
                // An off-screen vessel must cross the whole width first, so the full screenScale
                // is added to the interval and counted from the caller's currentTime.
                val interval = computeVesselInterval(name, info)
                val scaledInterval = applySpeedScale(interval, screenScale)
                val totalDelay = screenScale + scaledInterval
                nextSpawnTimes[name] = currentTime + (totalDelay * 1000f * scaledVariance).toLong()
            }
        }

        return vessel
    }

    fun clear() {
        container.removeChildren()
    }

    /**
     * Fills the water with the vessels due now, as when the landscape opens (for screenshots).
     */
    fun populate() {
        // Uses Clock.now() rather than the ticker's time, which tick30 and the explicit spawns
        // use.
        spawnDueVessels(Clock.now())
    }

    /**
     * Clears the water and fills it again with the vessels due now.
     */
    fun reset() {
        clear()
        populate()
    }

    override fun doAfterAttach() {
        // With life disabled, nothing is scheduled and tick30 is never registered.
        if (DebugFlags.isLifeDisabled) {
            return
        }

        // Every name needs an entry before tick30 runs, because its lookup throws on a missing
        // key; 0 marks it as due at once.
        for ((name, _) in vesselInfos) {
            nextSpawnTimes[name] = 0L
        }

        for ((name, _) in seaLifeInfos) {
            nextSpawnTimes[name] = 0L
        }

        // Sums scale / (scale + interval) over the regular vessels. For example, a total of 3.5
        // gives divisor 0.5 and speedScale 0.638.
        var totalScale = 0.0f
        for ((name, info) in vesselInfos) {
            if (!isSpecialVessel(name)) {
                val scale = VesselActor.computeScale(view, info)
                val interval = computeVesselInterval(name, info)
                totalScale += scale / (scale + interval)
            }
        }

        val divisor = totalScale / 7f
        speedScale = 0.319f / divisor

        // speedScale must be set before this call, because spawnDueVessels scales every interval
        // by it.
        val now = Clock.now()
        spawnDueVessels(now)
        updateTitanicSchedule()

        // On the first two openings of the landscape, an exiting Yacht4 is also placed at depth
        // 800.
        if (landscape.requestInfo().openCounter <= 2) {
            spawnYacht(800f, true)
        }

        // Each animal's first appearance falls at a random fraction of its interval, so they do
        // not all arrive together.
        for ((name, info) in seaLifeInfos) {
            val interval = computeSeaLifeInterval(name, info)
            val randomFactor = Random.nextFloat()
            nextSpawnTimes[name] = now + (interval * 1000f * randomFactor).toLong()
        }

        context.ticker.onTick.add(::tick30)
        view.landscape.onPlayChange.add(::onLandscapePlayChange)
    }

    override fun doCreatePreloadTask(): Task2? {
        val branch = "ocean"
        val url = "http://appdata.example/landscape/$branch"
        val dir = "appdata/landscape/$branch"

        // Marks the ocean sprite resources as in use with the landscape expiration age before the
        // download is set up.
        YoRepository.appDataRepository.markFileUsage(
            AppdataServer.buildRelativePathForLandscapeResource("$branch/sprites"),
            AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS
        )

        val downloadTask = SpriteTreeDownloadTask2(
            renderer,
            "sprites",
            0,
            url,
            dir
        )
        downloadTask.progress = 2
        downloadTask.filter = 12

        // Reports the download's start to the landscape so it is counted among the content being
        // loaded.
        downloadTask.onStartSignal.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                landscape.contentLoadTaskStart(downloadTask)
            }
        })

        // A failed or cancelled download leaves spriteTree uninitialized.
        downloadTask.setOnFinishCallbackFun { _ ->
            if (!downloadTask.isCancelled && downloadTask.getError() == null) {
                spriteTree = downloadTask.spriteTree ?: throw IllegalStateException("Required value was null.".toString())
            }
        }

        return downloadTask
    }

    override fun doDetach() {
        // Reverses the two registrations in doAfterAttach and drops every live actor.
        context.ticker.onTick.remove(::tick30)
        view.landscape.onPlayChange.remove(::onLandscapePlayChange)
        container.removeChildren()
    }

    override fun doDispose() {
        if (this::spriteTree.isInitialized) {
            spriteTree.dispose()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        super.doLandscapeContextChange(delta)
        // The whole container is hidden while the season id is "winter" and shown in every other
        // season.
        container.setVisible(context.momentDay.getSeasonId() != "winter")
    }

    /**
     * Returns true only for the two event names it handles, so other names are left to the caller.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "titanic") {
            spawnIcebergAndTitanic(false)
            return true
        }
        if (name == "yellowSubmarine") {
            spawnYellowSubmarine()
            return true
        }
        return false
    }

    fun onVesselAdded(vessel: VesselActor) {}

    /**
     * Fills the water as it would look in steady state. Each regular vessel appears with
     * probability scale / (scale + scaledInterval), its share of time on screen. When not chosen,
     * it gets a random wait within one scaled interval.
     */
    fun spawnDueVessels(currentTime: Long): Int {
        var count = 0
        for ((name, info) in vesselInfos) {
            if (isSpecialVessel(name)) continue

            val scale = VesselActor.computeScale(view, info)
            val interval = computeVesselInterval(name, info)
            val scaledInterval = applySpeedScale(interval, scale)
            val probability = scale / (scale + scaledInterval)

            // randomFactor is drawn before the branch and used only for the fallback schedule.
            val r = Random
            val randomFactor = r.nextFloat()

            // Only a negative scaledInterval can make this exceed 1. For example, scale 10 and
            // scaledInterval -5 give 2, so two copies spawn.
            if (probability > 1.0f) {
                val extraSpawns = probability.roundToInt()
                for (i in 0 until extraSpawns) {
                    // Spawned vessels reschedule their own names inside spawnVessel, because they
                    // exit.
                    spawnVessel(name, info, PlacementMode.LANDSCAPE, currentTime, true, true)
                    count++
                }
            } else {
                val nextRandom = r.nextFloat()
                if (nextRandom < probability) {
                    spawnVessel(name, info, PlacementMode.LANDSCAPE, currentTime, true, true)
                    count++
                } else {
                    nextSpawnTimes[name] = currentTime + (scaledInterval * 1000f * randomFactor).toLong()
                }
            }
        }
        return count
    }

    fun respawnYacht(shouldExit: Boolean = false) {
        spawnYacht(500f, shouldExit)
    }

    fun spawnSpeedboat() {
        // Picks uniformly among seven speedboat names. Speedboat3 and Speedboat9 are never chosen
        // here.
        val names = arrayOf("Speedboat1", "Speedboat2", "Speedboat4", "Speedboat5", "Speedboat6", "Speedboat7", "Speedboat8")
        val index = Random.nextInt(names.size)
        val name = names[index]
        val info = vesselInfos[name] ?: throw IllegalStateException("Required value was null.".toString())
        // skipSpecial is false here, though no speedboat name is special.
        spawnVessel(name, info, PlacementMode.OFFSCREEN_INSTANT, context.ticker.getTime(), false, true)
    }

    fun spawnIcebergAndTitanic(twoModels: Boolean) {
        val iceberg = vesselInfos["Iceberg"] ?: throw IllegalStateException("Required value was null.".toString())
        val titanic = vesselInfos["Titanic"] ?: throw IllegalStateException("Required value was null.".toString())

        // Two-model mode puts both at depth 1800 instead of 750. In both modes the iceberg sits
        // 0.1 farther back than the Titanic.
        if (twoModels) {
            iceberg.zRange = FloatRange(1800.1f, 1800.1f)
            iceberg.maxX = 300f
            titanic.zRange = FloatRange(1800f, 1800f)
            titanic.maxX = 600f
        } else {
            iceberg.zRange = FloatRange(750.1f, 750.1f)
            iceberg.maxX = 300f
            titanic.zRange = FloatRange(750f, 750f)
            titanic.maxX = 600f
        }

        val placement = PlacementMode.OFFSCREEN_INSTANT
        // isExiting is false for both, so neither touches nextSpawnTimes, and the throws cannot
        // fire because skipSpecial is false.
        val icebergVessel = spawnVessel("Iceberg", iceberg, placement, context.ticker.getTime(), false, false) ?: throw IllegalStateException("Required value was null.".toString())
        val titanicVessel = spawnVessel("Titanic", titanic, placement, context.ticker.getTime(), false, false) ?: throw IllegalStateException("Required value was null.".toString())
        val ship = titanicVessel as Ship
        // The iceberg takes its direction from the Titanic and is then placed again, so it starts
        // on the side that matches that heading.
        icebergVessel.initDirection(ship.direction == 1)
        icebergVessel.placeHorizontally(placement)
        ship.iceberg = icebergVessel
        icebergVessel.touchEnabled = false
        // Neither model can be touched, and both are excluded from tick30's regular spawning via
        // skipSpecial.
        ship.touchEnabled = false
        // Both are started only after they are linked through ship.iceberg.
        icebergVessel.startExit()
        ship.startExit()
    }

    fun spawnYellowSubmarine() {
        val info = vesselInfos["YellowSubmarine"] ?: throw IllegalStateException("Required value was null.".toString())
        spawnVessel("YellowSubmarine", info, PlacementMode.OFFSCREEN_INSTANT, context.ticker.getTime(), false, true)
    }

    /**
     * Runs on every ticker tick. spawnVessel reschedules spawned vessels. Special names stay due
     * because spawnVessel returns null for them here.
     */
    fun tick30(event: Event?) {
        val eventCtrl = context.ticker

        for ((name, info) in vesselInfos) {
            val time = eventCtrl.getTime()
            val nextTime = nextSpawnTimes[name] ?: throw IllegalStateException("Required value was null.".toString())
            if (time >= nextTime) {
                spawnVessel(name, info, PlacementMode.OFFSCREEN_INSTANT, eventCtrl.getTime(), true, true)
            }
        }

        // Sea life reschedules here, not in spawnSeaLife. Even a spawn suppressed by wind advances
        // the timer, by the interval times a factor in [0.75, 1.25).
        for ((name, info) in seaLifeInfos) {
            val time = eventCtrl.getTime()
            val nextTime = nextSpawnTimes[name] ?: throw IllegalStateException("Required value was null.".toString())
            if (time >= nextTime) {
                spawnSeaLife(name, info)
                val interval = computeSeaLifeInterval(name, info)
                val randomFactor = (Random.nextFloat() - 0.5f) * 0.25f
                val scaledFactor = 1.0f + randomFactor * 2.0f
                nextSpawnTimes[name] = eventCtrl.getTime() + (interval * 1000f * scaledFactor).toLong()
            }
        }
    }
}
