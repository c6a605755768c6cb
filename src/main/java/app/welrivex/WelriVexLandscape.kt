/*
 * Builds the whole landscape in doInit: a view with a vector scale and parallax settings, a
 * disabled perspective projector, and a season book. The season book holds the town street scene,
 * static scenery, trains, turbines, birds, airplanes and balloons, and the holiday parts go into
 * the street scene. One DynamicWindModel is created, and a StationSoundController is built on top
 * of it only when a sound manager exists. doPlayChange forwards the play state to both of them,
 * and doDispose releases both. The lateinit fields are first set in doInit, so disposal, play
 * changes and the screenshot or video setups all need doInit to have run.
 */
package app.welrivex

import landscape.birds.BirdLandscapePart
import app.config2.FloatRange
import app.gl.PerspectiveHelper
import yo.lib.gl.effects.newyearTree.NewyearTreePart
import yo.lib.gl.stage.landscape.parts.SnowmanPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.station.StationSoundController

class WelriVexLandscape : Landscape() {
    lateinit var welriVex: TownStreetScene
    lateinit var houseLine: HouseLinePart
    lateinit var windModel: DynamicWindModel
    lateinit var trainsPart: TrainsPart
    private var soundController: StationSoundController? = null

    override fun doDispose() {
        // Throws UninitializedPropertyAccessException if doInit never ran, because windModel is
        // lateinit.
        windModel.dispose()
        if (soundController != null) {
            soundController!!.dispose()
            // The reference is cleared after dispose so that doPlayChange no longer reaches a
            // disposed controller.
            setSoundController(null)
        }
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        // Vector coordinates are multiplied by this scale, e.g. the balloon ground level becomes
        // 990 × 1.0666667 ≈ 1056.
        val viewVector = 1.0666667f
        view.vectorScale = viewVector
        view.setLandParallaxRadiusVector(30f, 10f)
        view.setParallaxFocalLength(1f)
        // The same 700 is reused below as the parallax distance of the street scene, tunnel,
        // asphalt, rails and trains, and turbines use 700 + 300 = 1000.
        val parallaxDistanceToLand = 700f
        view.setParallaxDistanceToLand(parallaxDistanceToLand)
        this.view = view
        val perspectiveHelper = PerspectiveHelper()
        perspectiveHelper.calculateFromPoints(1240.5334f, 842.6667f, 1250.1334f, 829.8667f)
        // The scale is 1.0666667 × 7.2352943 ≈ 7.7176. The helper is disabled but still set as the
        // projector, and HalloweenPumpkinsPart requires that projector to be non-null.
        perspectiveHelper.scale = view.vectorScale * 7.2352943f
        perspectiveHelper.setBaseValue(810.6667f)
        perspectiveHelper.setEnabled(false)
        view.projector = perspectiveHelper
        val landPart = view.landPart
        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.setServerResidenceForNativeLandscape(this, 0)
        landPart.add(seasonBook)
        val windModel = DynamicWindModel()
        windModel.setContext(context)
        // The wind model gets the current play state now; doPlayChange keeps it updated later.
        windModel.setPlay(isPlay)
        this.windModel = windModel
        val mainView = TownStreetScene("welriVex")
        welriVex = mainView
        // The house line is bound to the first street road, and the cast throws if that road is
        // not a Street.
        val houseLine = HouseLinePart(mainView, mainView.getStreetRoads()[0] as Street)
        this.houseLine = houseLine
        mainView.add(houseLine)
        val welriVex = welriVex
        val param = parallaxDistanceToLand
        welriVex.parallaxDistance = param
        seasonBook.add(welriVex)
        val birds = BirdLandscapePart(300f, "birds", "welriVex")
        birds.parallaxDistance = java.lang.Float.NaN
        birds.birdType = "crow"
        seasonBook.add(birds)
        birds.vectorHeight = 150f
        val airPlanes = AirplanesPart()
        airPlanes.yRange = FloatRange(500f, 980f)
        airPlanes.distanceRange = FloatRange(500f, 2500f)
        seasonBook.add(airPlanes)
        val balloonsPart = BalloonsPart("balloons", "welriVex")
        balloonsPart.zRange = FloatRange(350f, 1200f)
        balloonsPart.setGroundLevel(990f * view.vectorScale)
        seasonBook.add(balloonsPart)
        setBalloonsPart(balloonsPart)
        // The new-year tree, snowman, pumpkins and seasonal effect are added to the street scene
        // rather than the season book, so they are positioned inside it.
        val newyearTree: LandscapePart = NewyearTreePart(169f, "newyearTree", null)
        newyearTree.vectorX = 325f
        newyearTree.vectorY = 1155.1f
        welriVex.add(newyearTree)
        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 709f
        snowman.vectorY = 1161.1f
        snowman.distance = 169f
        // The snowman's scale follows the view scale: 0.6 × 1.0666667 = 0.64.
        snowman.scale = 0.6f * view.vectorScale
        welriVex.add(snowman)
        val pumpkins = HalloweenPumpkinsPart()
        welriVex.add(pumpkins)
        // The seasonal effect part is only created when the context's feature check allows it.
        if (context.features.isSeasonalEffectEnabled()) {
            val seasonalEffect = SeasonalEffectPart()
            welriVex.add(seasonalEffect)
        }
        val tunnelFront = StaticObjectPart("tunnelFront", 10f)
        tunnelFront.parallaxDistance = parallaxDistanceToLand
        tunnelFront.snowAlways = true
        seasonBook.add(tunnelFront)
        val asphalt: LandscapePart = StaticObjectPart("asphalt", 170f)
        asphalt.parallaxDistance = parallaxDistanceToLand
        seasonBook.add(asphalt)
        val rails: LandscapePart = StaticObjectPart("rails", 10f)
        rails.parallaxDistance = parallaxDistanceToLand
        seasonBook.add(rails)
        val tunnelBack: LandscapePart = StaticObjectPart("tunnelBack", 10f)
        tunnelBack.parallaxDistance = parallaxDistanceToLand
        seasonBook.add(tunnelBack)
        val trainsPart = TrainsPart()
        trainsPart.parallaxDistance = parallaxDistanceToLand
        seasonBook.add(trainsPart)
        this.trainsPart = trainsPart
        val windTurbineBig: LandscapePart = WheelPart("windTurbineBig", 1500f)
        windTurbineBig.parallaxDistance = parallaxDistanceToLand + 300
        seasonBook.add(windTurbineBig)
        val windTurbineSmall: LandscapePart = WheelPart("windTurbineSmall", 2000f)
        windTurbineSmall.parallaxDistance = parallaxDistanceToLand + 300
        seasonBook.add(windTurbineSmall)
        val riverValley = StaticObjectPart("riverValley", 1000f)
        // The river valley and river use a parallax distance of 2000, farther than the 700 land
        // distance.
        riverValley.parallaxDistance = 2000f
        riverValley.snowInWinter = true
        seasonBook.add(riverValley)
        val river = StaticObjectPart("river", 2000f)
        river.parallaxDistance = 2000f
        river.snowInWinter = true
        seasonBook.add(river)
        val decor = StreetDecorPart()
        seasonBook.add(decor)
        // Without a sound manager, no sound controller exists and the null checks in doPlayChange
        // and doDispose skip it.
        if (this.context.soundManager != null) {
            val soundController = StationSoundController(context, windModel)
            soundController.setPlay(isPlay)
            // The controller is started with the current play state before it is stored.
            soundController.start()
            setSoundController(soundController)
        }
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        if (soundController != null) {
            soundController!!.setPlay(play)
        }
    }

    fun setBalloonsPart(part: BalloonsPart) {}
    fun setSoundController(controller: StationSoundController?) {
        soundController = controller
    }

    /**
     * Clears the street, sets the men debug density to 1.0, repopulates and starts a train, then
     * runs the callback on the same call path.
     */
    override fun setupScreenshot(shotId: String, callback: Runnable) {
        welriVex.clear()
        welriVex.menController.densityController.setDebugDensity(1.0f)
        welriVex.menController.populate()
        trainsPart.startTrain()
        callback.run()
    }

    /**
     * Prepares the street the same way as setupScreenshot, but starts no train and takes no
     * callback.
     */
    override fun setupVideoCapture(trackId: String) {
        welriVex.clear()
        welriVex.menController.densityController.setDebugDensity(1.0f)
        welriVex.menController.populate()
    }
}
