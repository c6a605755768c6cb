/*
 * Assembles a summer scene: doInit creates the view with its parallax settings, then adds hills,
 * crows, balloons, a cloud layer, house props, airplanes and a flower foreground, most of them
 * inside a season book whose debug season id is summer. A wind model follows the landscape's play
 * state through doInit and doPlayChange. doInit must run before doPlayChange or doDispose, since
 * windModel is lateinit and both touch it.
 */
package app.landscape2

import app.config2.FloatRange
import landscape.birds.BirdLandscapePart
import landscape.parts.HouseLightsPart
import yo.lib.gl.stage.landscape.parts.AirCoveredPart
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class SummerLandscape : Landscape() {
    private lateinit var windModel: DynamicWindModel

    override fun doInit() {
        val view = LandscapeView(this)
        view.setLandParallaxRadiusVector(30f, 18f)
        view.setParallaxFocalLength(1f)
        view.setParallaxDistanceToLand(500f)
        this.view = view

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.debugSeasonId = "summer"
        view.landPart.add(seasonBook)

        windModel = DynamicWindModel()
        windModel.setContext(context)
        windModel.setPlay(isPlay)

        val hills = HillsLandscape()
        seasonBook.add(hills)

        val birds = BirdLandscapePart(500f, "birds", "ground")
        birds.birdType = "crow"
        birds.vectorHeight = 125f
        seasonBook.add(birds)

        val balloons = BalloonsPart("balloons", "ground")
        // The ground level is 672 vector units scaled by the view's vectorScale, so a scale of 2
        // gives 1344.
        balloons.setGroundLevel(672 * view.vectorScale)
        seasonBook.add(balloons)
        setBalloons(balloons)

        val cloud = AirCoveredPart("ground", 50f, 1000f)
        cloud.distance = 5000f
        cloud.parallaxDistance = 500f
        cloud.snowInWinter = true
        seasonBook.add(cloud)

        val tree = StaticObjectPart("tree", 500f)
        tree.parallaxDistance = 500f;
        seasonBook.add(tree)

        // House, both fences and the pond share HouseLightsPart.lightDistance as their distance
        // and all use a parallax distance of 500.
        val house = StaticObjectPart("house", HouseLightsPart.lightDistance)
        house.parallaxDistance = 500f;
        seasonBook.add(house)

        val fenceFront = StaticObjectPart("fenceFront", HouseLightsPart.lightDistance)
        fenceFront.parallaxDistance = 500f
        seasonBook.add(fenceFront)

        val fenceBack = StaticObjectPart("fenceBack", HouseLightsPart.lightDistance)
        fenceBack.parallaxDistance = 500f
        seasonBook.add(fenceBack)

        val pond = StaticObjectPart("pond", HouseLightsPart.lightDistance)
        pond.parallaxDistance = 500f
        seasonBook.add(pond)

        val foreground = FlowerForegroundPart("foreground")
        foreground.vectorVerticalShift = -160f
        foreground.assetsDir = "landscape/foreground/burdocks"
        foreground.setParallaxDistance(300f)
        foreground.debugSeasonId = "summer"
        // The foreground is added to the land part beside the season book, not inside it, so it
        // sets its own debug season id.
        view.landPart.add(foreground)
        setFlowerForeground(foreground)

        val airplanes = AirplanesPart()
        // Airplanes are limited to heights from 500 to 628 and distances from 1200 to 2000.
        airplanes.yRange = FloatRange(500f, 628f)
        airplanes.distanceRange = FloatRange(1200f, 2000f)
        seasonBook.add(airplanes)
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
    }

    // The part is not kept
    fun setBalloons(part: BalloonsPart) {
    }

    // The part is not kept
    fun setFlowerForeground(part: FlowerForegroundPart) {
    }

    override fun doDispose() {
        // The wind model is released before the superclass disposes the rest of the landscape.
        windModel.dispose()
        super.doDispose()
    }
}
