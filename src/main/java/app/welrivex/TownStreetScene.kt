/*
 * Sets up a one-street town scene: a single Street road with no intersections, a ghosts controller
 * with four fixed points, a custom men controller and no motorbikes. Actor sprites and armatures
 * come from a ClassicTownActorsPreloadTask, which doStart reads, so the preload task has to be
 * created before doStart runs. doStart adds lanterns, four benches, flowers and three wait areas,
 * and registers door locations for the houses of a WelriVexLandscape. The first bench follows the
 * scene state's bench-hidden flag, both at start and on each landscape context change. The special
 * events "q", "w" and "e" refill the wait areas, send a man along the street, or do nothing.
 */
package app.welrivex

import app.landscape4.LandscapeDelta
import app.config2.FloatRange
import rs.lib.task2.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea

class TownStreetScene(path: String) : WelriVex(path) {
    /**
     * This is the only road. doStart and addPassengersFromTrain cast roads[0] back to Street, so
     * it must stay the first entry.
     */
    private val streetRoads = arrayOf<Road>(Street(0f, 1200f, 780f, 790f))

    /**
     * An empty list that is passed to initMap together with the roads.
     */
    private val emptyIntersections: Array<Intersection> = arrayOf()
    /**
     * bench instance which we show and hide
     */
    private lateinit var firstBench: StreetBenchPart

    /**
     * Assigned in doCreatePreloadTask and read in doStart. If doStart runs before the task exists,
     * it throws.
     */
    private lateinit var actorsPreloadTask: ClassicTownActorsPreloadTask

    /**
     * Returns the backing array itself, so writing into it changes the scene's own road array.
     */
    fun getStreetRoads(): Array<Road> {
        return streetRoads
    }

    override fun doCreateGhostsController(): GhostsController {
        val c = GhostsController(this)
        // Four fixed ghost points, given as x/z pairs in vector units.
        c.vectorPoints = arrayOf<LandscapePoint>(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        return c
    }

    override fun doCreateMenController(): MenController {
        return WelriVexMenController(this)
    }

    /**
     * Returns null, so no motorbikes controller is created for this street.
     */
    override fun doCreateMotorbikesController(): MotorbikesController? {
        return null
    }

    override fun doCreatePreloadTask(): Task2 {
        actorsPreloadTask = ClassicTownActorsPreloadTask(context)
        return actorsPreloadTask
    }

    /**
     * Re-syncs the first bench with the bench-hidden flag. Visibility is always updated, but
     * addBench or removeBench runs only when haveBench(firstBench) disagrees with the wanted
     * state, so repeated changes never add the bench twice. firstBench must already be set by
     * doStart.
     */
    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        super.doLandscapeContextChange(delta)
        val haveBench = !context.sceneState.isBenchHidden
        firstBench.visible = haveBench
        if (haveBench(firstBench) == haveBench) return
        if (haveBench) addBench(firstBench)
        else removeBench(firstBench)
    }

    /**
     * Returns true for the three handled ids; null or any other id returns false.
     */
    override fun doSpecialEvent(eventId: String?): Boolean {
        if (eventId == "q") {
            refillWaitAreas()
            return true
        }
        if (eventId == "w") {
            triggerManRoute()
            return true
        }
        if (eventId == "e") {
            emptyAction()
            return true
        }
        return false
    }

    override fun doStart() {
        actorsSpriteTree = actorsPreloadTask.spriteTree
        armatureFactoryCollection = actorsPreloadTask.armatureFactoryCollection
        roads = streetRoads.asList()
        intersections = emptyIntersections.asList()
        initMap(streetRoads, emptyIntersections)
        // The cast throws ClassCastException unless the landscape is a WelriVexLandscape, and
        // addDoorLocations relies on the same cast.
        val landscape = landscape as WelriVexLandscape
        val projector = view.projector?: throw IllegalStateException("Required value was null.")
        // The lantern distance is taken at vector position 1165 scaled to the view, then divided
        // by the projector scale before it is passed to Lanterns along with 4 and the landscape's
        // wind model.
        val e = projector.distanceAt(view.vectorScale * 1165f)
        add(
            Lanterns(
                4,
                e / view.projector.scale,
                landscape.windModel
            )
        )

        var part: StreetBenchPart?
        val street = roads[0] as Street
        identityVolumeZ = street.z2
        // The benches and the flowers all share this depth and pseudo-depth.
        val z1 = 791 * vectorScale

        //bench 1
        part = StreetBenchPart(this, street, "bench1", 170f, 2)
        part.z = z1
        part.pseudoZ = z1
        part.seatPopulateMaxChance = 0.5f
        part.seatScreenY = 1150 * vectorScale
        // Each bench gets its own screen x range in vector units; bench1 uses 320 to 340.
        part.screenXRange = FloatRange(320f * vectorScale, 340f * vectorScale)
        add(part)
        // Only bench1 follows the bench-hidden flag. Benches 2 to 4 are always added and
        // registered.
        val haveBench = !context.sceneState.isBenchHidden
        part.visible = haveBench
        if (haveBench) addBench(part)
        // Kept so that doLandscapeContextChange can toggle this bench later.
        firstBench = part

        //bench 2
        part = StreetBenchPart(this, street, "bench2", 170f, 2)
        // Benches 2 to 4 set goodWeatherOnly to false, while bench1 keeps its default.
        part.goodWeatherOnly = false
        part.z = z1
        part.pseudoZ = z1
        part.seatPopulateMaxChance = 0.5f
        part.seatScreenY = 1150 * vectorScale
        part.screenXRange = FloatRange(489f * vectorScale, 512f * vectorScale)
        add(part)
        addBench(part)

        //bench 3
        part = StreetBenchPart(this, street, "bench3", 170f, 2)
        part.goodWeatherOnly = false
        part.z = z1
        part.pseudoZ = z1
        part.seatPopulateMaxChance = 0.5f
        part.seatScreenY = 1150 * vectorScale
        part.screenXRange = FloatRange(592f * vectorScale, 612f * vectorScale)
        add(part)
        addBench(part)

        //bench 4
        part = StreetBenchPart(this, street, "bench4", 170f, 2)
        part.goodWeatherOnly = false
        part.z = z1
        part.pseudoZ = z1
        part.seatPopulateMaxChance = 0.5f
        part.seatScreenY = 1150 * vectorScale
        part.screenXRange = FloatRange(874f * vectorScale, 905f * vectorScale)
        add(part)
        addBench(part)
        val flowers = StaticObjectPart("flowers", 170f)
        add(flowers)
        flowers.pseudoZ = z1

        //wait areas
        waitAreas.add(
            WaitArea(
                this,
                street, 110 * vectorScale, street.z1, 365 * vectorScale, street.z2
            )
        )
        // Three wait areas cover the street's full depth from z1 to z2, across vector x ranges 110
        // to 365, 450 to 640 and 800 to 1000.
        waitAreas.add(
            WaitArea(
                this,
                street, 450 * vectorScale, street.z1, 640 * vectorScale, street.z2
            )
        )
        waitAreas.add(
            WaitArea(
                this,
                street, 800 * vectorScale, street.z1, 1000 * vectorScale, street.z2
            )
        )
        addDoorLocations()
    }

    /**
     * Each of the eight house and terminal doors is wrapped in a StreetDoorLocation and registered
     * both as a gate location and as an entrance location.
     */
    private fun addDoorLocations() {
        val street = streets[0]
        val landscape =
            landscape as WelriVexLandscape
        val list = arrayOf<StreetDoorLocation>(
            StreetDoorLocation(this, landscape.houseLine.house1.door, "house1", street, null),
            StreetDoorLocation(this, landscape.houseLine.house2.door, "house2", street, null),
            StreetDoorLocation(this, landscape.houseLine.house3.door, "house3", street, null),
            StreetDoorLocation(this, landscape.houseLine.terminal.door1, "terminal1", street, null),
            StreetDoorLocation(this, landscape.houseLine.terminal.door2, "terminal2", street, null),
            StreetDoorLocation(this, landscape.houseLine.terminal.door3, "terminal3", street, null),
            StreetDoorLocation(this, landscape.houseLine.house4.door, "house4", street, null),
            StreetDoorLocation(this, landscape.houseLine.house5.door, "house5", street, null)
        )
        for (location in list) {
            addGateLocation(location)
            addEntranceLocation(location)
        }
    }

    /**
     * Spawns a number of men equal to the passenger density times 12, truncated. A density of 0.5
     * gives 6 men, and any density below 1/12 gives none. Each man starts at a random entrance of
     * a random wait area, then walks either to a street entrance (30% chance) or to a random gate.
     */
    fun addPassengersFromTrain(train: PassengerTrain) {
        val i = (train.getPassengerDensity() * 12).toInt()
        for (i1 in 0 until i) {
            val man = menController.createRandomMan()
            // Math.random() is in [0, 1), so the index ranges from 0 to size minus 1; this needs
            // at least one wait area.
            val location = waitAreas[(Math.random() * waitAreas.size).toInt()].randomizeEntranceLocation()
            var location0: StreetLocation
            if (Math.random() < 0.3) {
                val street = roads[0] as Street
                // Throws IllegalStateException when the scene has no stage.
                val screen = stage ?: error("Required value was null.")
                val x = screen.width / 2.0f
                // Picks the street entrance side from the starting x. With a stage width of 1000
                // and a start x of 300, 300 < 500 gives side 1; otherwise side 2.
                val i2 = if (location.x < x) 1 else 2
                location0 = menController.randomiseStreetEntrance(street, i2)
            } else {
                location0 = randomiseGate()
            }
            val route = menController.router.buildRoute(location, location0)
            man.runScript(
                ManRouteScript(man, route)
            )
        }
    }

    /**
     * Disposes all men at the wait areas and, at random, about half of the men sitting on benches.
     */
    fun disposeMen() {
        for (waitArea in waitAreas) waitArea.disposeAllMen()
        for (bench in benches) for (seat in bench.seats)
            // Each occupied seat gets an independent 50% roll.
            if (seat.man != null && seat.occupied && Math.random() < 0.5)
                seat.man.dispose()
    }

    private fun refillWaitAreas() {
        menController.populateWaitAreas()
    }

    private fun triggerManRoute() {
        sendManAlongStreet()
    }

    /**
     * A randomised boy walks from vector x 340 to x 820. Both ends share one randomly chosen
     * street depth, and the men controller builds the route between them.
     */
    private fun sendManAlongStreet() {
        val man = menController.factory.createMan("boy")
        man.randomise()
        val street = streets[0]
        val location0 = StreetLocation()
        location0.road = street
        location0.x = 340 * vectorScale
        location0.z = street.randomiseZ()
        val location1 = StreetLocation()
        location1.x = 820 * vectorScale
        location1.z = location0.z
        location1.road = street
        val route = menController.randomiseRoute(location0, location1)
        val routeScript = ManRouteScript(man, route)
        man.runScript(routeScript)
    }

    /**
     * Handles event "e" with no effect, yet doSpecialEvent still reports the event as handled.
     */
    private fun emptyAction() {
    }

}
