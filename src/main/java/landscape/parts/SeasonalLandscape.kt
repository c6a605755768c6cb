/*
 * Builds a seasonal countryside scene with a house, trees, horses and holiday decorations, and
 * poses it for screenshots and video capture. doInit creates the LandscapeView and fills a
 * SpriteTreeSeasonBook with parts, adding the foreground straight to the land part. It also
 * creates a wind model and, only when the context has a sound manager, a sound controller, and
 * doPlayChange keeps both in step with play. Two sprites made by createLightening are added to the
 * sky atmosphere at most once per attach, guarded by skyPopulated, and doDetach clears that flag.
 * setupScreenshot and setupVideoCapture swap the roaming horses for fixed, posed ones, and
 * screenshot "10" waits for the atmosphere atlas before its callback runs.
 */
package landscape.parts

import app.config2.FloatRange
import app.device.DeviceInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import landscape.birds.BirdLandscapePart
import app.lightning.LighteningSprite
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart
import yo.lib.gl.effects.newyearTree.NewyearTreePart
import yo.lib.gl.stage.landscape.parts.AirCoveredPart
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart
import yo.lib.gl.stage.landscape.parts.SnowmanPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class SeasonalLandscape : Landscape() {

    /**
     * These three are public and are set only in doInit, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var house: HouseLightsPart
    lateinit var foreground: FlowerForegroundPart
    lateinit var balloonsPart: BalloonsPart

    /**
     * The sound controller is left unset on contexts without sound, so every use goes through
     * isInitialized.
     */
    private lateinit var soundController: LandscapeSoundManager
    private lateinit var windModel: DynamicWindModel
    /**
     * The screenshot and video setups use this part to rebuild horses from its first area.
     */
    private lateinit var horseHostPart: WalkingHorsesPart2
    /**
     * This flag makes addSkyObjects run at most once between detaches, so waiting for the sky
     * several times never adds duplicate sprites.
     */
    private var skyPopulated = false

    /** Adds the sky objects and runs [runnable] once [task] has finished. */
    private class TaskFinishListener(
        private val task: Task2,
        private val landscape: SeasonalLandscape,
        private val runnable: Runnable
    ) : EventListener<Event> {
        /**
         * The listener unsubscribes before doing its work, so it acts only once even if the signal
         * fires again. The sky objects go in before the runnable, so the callback sees a populated
         * sky.
         */
        override fun onEvent(event: Event) {
            task.onFinishSignal.remove(this)
            landscape.addSkyObjects()
            runnable.run()
        }
    }

    /**
     * Runs [runnable] once the sky atmosphere atlas is loaded, adding the sky objects first.
     */
    private fun runAfterSkyLoaded(runnable: Runnable) {
        // checkNotNull throws IllegalStateException when the view has no sky part. The view itself
        // exists only after doInit.
        val atmosphere = checkNotNull(view.skyPart).sky.atmosphere
        // When the atlas is already loaded, the runnable runs synchronously on the caller's stack.
        // Otherwise it runs later, when the load task finishes.
        if (atmosphere.isAtlasLoaded) {
            addSkyObjects()
            runnable.run()
            return
        }
        val task = atmosphere.loadTexture()
        // The listener keeps the task so it can remove itself from that task's finish signal.
        task.onFinishSignal.add(TaskFinishListener(task, this, runnable))
    }

    /**
     * Adds two createLightening sprites to the atmosphere, each centred on the sky's middle and
     * then offset by fixed vector amounts scaled by vectorScale.
     */
    private fun addSkyObjects() {
        if (skyPopulated) return
        val sky = checkNotNull(view.skyPart).sky
        val atmosphere = sky.atmosphere
        var timeLine: LighteningSprite
        var vectorScale = view.vectorScale
        timeLine = atmosphere.createLightening(5)
        atmosphere.addChild(timeLine)
        // The body is centred on the sky's midpoint, then moved left. For example, with
        // vectorScale 2, sky width 1000 and body width 100, x = -360 + 500 - 50 = 90.
        timeLine.x = -180 * vectorScale + sky.getWidth() / 2 - timeLine.getBody().getWidth()/2;
		var y = -40 * vectorScale
		// isLargeTablet is tested first, so it wins when both flags are true. With vectorScale 1,
		// y is -290 on a large tablet, -220 on a tablet and -40 otherwise.
		y -= when {
			DeviceInfo.isLargeTablet -> 250 * vectorScale
			DeviceInfo.isTablet -> 180 * vectorScale
			else -> 0f
		}
		timeLine.y = y

        // The second sprite sits 60 units further right and 80 units lower than the first, before
        // the same tablet lift is applied.
        timeLine = atmosphere.createLightening(2)
        atmosphere.addChild(timeLine)
        timeLine.x = -120 * vectorScale + sky.getWidth() / 2 - timeLine.getBody().getWidth()/2;
		y = 40 * vectorScale
		y -= when {
			DeviceInfo.isLargeTablet -> 250 * vectorScale
			DeviceInfo.isTablet -> 180 * vectorScale
			else -> 0f
		}
		timeLine.y = y

        // The flag is set only after both sprites are in place.
        skyPopulated = true
    }

    private fun removeSkyObjects() {
        val sky = checkNotNull(view.skyPart).sky
        // This removes every child of the atmosphere, not only the two sprites added by
        // addSkyObjects.
        sky.atmosphere.removeChildren()
    }

    override fun doDetach() {
        // The flag is cleared here, so after a re-attach addSkyObjects adds the clips again.
        if (skyPopulated) {
            removeSkyObjects()
            skyPopulated = false
        }
        super.doDetach()
    }

    override fun doDispose() {
        // windModel is always assigned in doInit, so it needs no isInitialized check, unlike the
        // sound controller.
        windModel.dispose()
        // Checked because soundController is created only when context.soundManager was non-null
        // during init.
        if (this::soundController.isInitialized) {
            soundController.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        // The view must be assigned first, because the steps below read view.vectorScale and
        // view.landPart.
        val view = LandscapeView(this)
        this.view = view
        view.setParallaxFocalLength(1.0f)
        view.setParallaxDistanceToLand(500f)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        view.landPart.add(seasonBook)

        windModel = DynamicWindModel()
        windModel.setContext(context)
        // The wind model starts in the current play state, and doPlayChange updates it afterwards.
        windModel.setPlay(this.isPlay)

        balloonsPart = BalloonsPart("balloons", "trees_mc")
        // The ground level is given in vector units and scaled to pixels. For example, 855 at
        // vectorScale 2 gives 1710.
        balloonsPart.setGroundLevel(855 * view.vectorScale)
        seasonBook.add(balloonsPart)

        seasonBook.add(DistantHillsPart())

        val singleTree = PlaceholderPart("singleTreeContainer_mc")
        singleTree.parallaxDistance = 500f
        seasonBook.add(singleTree)

        house = HouseLightsPart("house_mc")
        // The trees, the distant fence, the garland and the New Year tree reuse this same parallax
        // distance, so they shift together with the house.
        house.parallaxDistance = HouseLightsPart.lightDistance
        seasonBook.add(house)

        val trees = StaticObjectPart("trees_mc", HouseLightsPart.lightDistance)
        trees.parallaxDistance = HouseLightsPart.lightDistance
        trees.snowInWinter = true
        seasonBook.add(trees)

        val fence = StaticObjectPart("distantFence_mc", HouseLightsPart.lightDistance)
        fence.parallaxDistance = HouseLightsPart.lightDistance
        seasonBook.add(fence)

        val ground = AirCoveredPart("ground_mc", 50f, 1000f)
        // distance and parallaxDistance are set separately: 5000 and 500.
        ground.distance = 5000f
        ground.parallaxDistance = 500f
        seasonBook.add(ground)
        ground.snowInWinter = true

        horseHostPart = WalkingHorsesPart2("horses")
        horseHostPart.distance = 500f
        horseHostPart.parallaxDistance = 500f
        seasonBook.add(horseHostPart)

        val newyearPart = NewyearTreePart(HouseLightsPart.lightDistance, "newyearTree", null)
        newyearPart.vectorX = 630f
        newyearPart.vectorY = 910f
        newyearPart.scale = 1.3f
        newyearPart.parallaxDistance = 700f
        seasonBook.add(newyearPart)

        // The foreground goes into view.landPart directly, not into the season book.
        this.foreground = FlowerForegroundPart("foreground")
        foreground.assetsDir = "landscape/foreground/burdocks"
        foreground.setParallaxDistance(300f)
        view.landPart.add(foreground)

        val birdsPart = BirdLandscapePart(300f, "birds", "trees_mc")
        birdsPart.birdType = "crow"
        birdsPart.vectorHeight = 125f
        seasonBook.add(birdsPart)

        val snowmanPart = SnowmanPart("snowman")
        snowmanPart.vectorX = 330f
        snowmanPart.vectorY = 930f
        seasonBook.add(snowmanPart)
        snowmanPart.parallaxDistance = 500f

        val airplanesPart = AirplanesPart()
        // Airplanes get a vertical range of 550 to 750 and a distance range of 1200 to 2000.
        airplanesPart.yRange = FloatRange(550f, 750f)
        airplanesPart.distanceRange = FloatRange(1200f, 2000f)
        seasonBook.add(airplanesPart)

        val garlandPart = GarlandPart("garland_mc")
        garlandPart.parallaxDistance = HouseLightsPart.lightDistance
        seasonBook.add(garlandPart)

        val pumpkinPart = HalloweenPumpkinPart(1000f)
        pumpkinPart.parallaxDistance = 500f
        // This part is placed with x/y rather than vectorX/vectorY, and the values are not
        // multiplied by vectorScale here.
        pumpkinPart.x = 340f
        pumpkinPart.y = 930f
        pumpkinPart.scaleRadiusPercent = 0.1f
        pumpkinPart.identityScale = 0.75f
        seasonBook.add(pumpkinPart)

        // The egg hunt part is added only when context.light is active at init time. Later changes
        // do not add or remove it.
        if (context.light.isActive) {
            val eggs = EggHuntPart()
            seasonBook.add(eggs)
        }

        if (context.soundManager != null) {
            // The sound controller is built after windModel because it is handed that model.
            soundController = LandscapeSoundManager(context, windModel)
            soundController.setPlay(this.isPlay)
            soundController.start()
        }
    }

    override fun doPlayChange(value: Boolean) {
        windModel.setPlay(value)
        // A play change before doInit would throw, because windModel is lateinit.
        if (this::soundController.isInitialized) {
            soundController.setPlay(value)
        }
    }

    override fun setupScreenshot(shotId: String, callback: Runnable) {
        // The strategy is read before clearing. This throws if there are no areas or if the first
        // one is not a HorseWalkingArea.
        val horseStrategy = horseHostPart.areas[0] as HorseWalkingArea
        horseHostPart.container.removeChildren()

        // Coordinates below are in vector units and become world units through vs. For example,
        // 82.089554 at vs 2 gives about 164.18.
        val vs = view.vectorScale

        // Tablet shots finish and return here; shot "10" waits for the sky there as well.
        if (DeviceInfo.isTablet) {
            if ("0" == shotId) {
                // Each horse is made by createHorsePart, added to the host, given a track, then
                // positioned. Ids other than "0" and "1" add no horses.
                var part = horseHostPart.createHorsePart(0, horseStrategy)
                horseHostPart.add(part)
                var horse = part.getHorse()
                var stack = horse.getTrackStack()
                var track = stack.selectTrackByName("start_walk_head_down_left")
                // jump to last frame
                track.gotoLastFrame()
                horse.worldX = 82.089554f * vs
                horse.worldY = 860.44775f * vs

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                horse = part.getHorse()
                stack = horse.getTrackStack()
                track = stack.selectTrackByName("start_walk_left")
                // On this track the clip is set to frame 11 instead of the last frame.
                track.clip.gotoFrame(11)
                horse.direction = 1
                horse.worldX = 820.8955f * vs
                horse.worldY = 860.44775f * vs

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                horse = part.getHorse()
                stack = horse.getTrackStack()
                track = stack.selectTrackByName("graze_left")
                horse.direction = 1
                horse.worldX = 671.6418f * vs
                horse.worldY = 895.52234f * vs
                // The scale is multiplied relative to the horse's current scale, not set outright.
                horse.setScale(horse.getScale() * 1.5f)
            } else if ("1" == shotId) {
                var part = horseHostPart.createHorsePart(0, horseStrategy)
                horseHostPart.add(part)
                var horse = part.getHorse()
                var stack = horse.getTrackStack()
                var track = stack.selectTrackByName("start_walk_head_down_left")
                // jump to last frame
                track.gotoLastFrame()

                horse.worldX = 320.8955f * vs
                horse.worldY = 869.40295f * vs

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                horse = part.getHorse()
                stack = horse.getTrackStack()
                track = stack.selectTrackByName("graze_left")

                horse.worldX = 82.089554f * vs
                horse.worldY = 873.1343f * vs
                horse.setScale(horse.getScale() * 1.3f)

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                horse = part.getHorse()
                stack = horse.getTrackStack()
                track = stack.selectTrackByName("graze_left")
                horse.direction = 1

                horse.worldX = 783.5821f * vs
                horse.worldY = 860.44775f * vs
            }
            // The tablet branch hands off the callback here and returns, so the shared code at the
            // end runs only for non-tablet devices.
            if ("10" == shotId) runAfterSkyLoaded(callback) else callback.run()
            return
        } else {
            // Non-tablet devices use the same track choices as tablets but different positions and
            // scales.
            if ("0" == shotId) {
                var part = horseHostPart.createHorsePart(0, horseStrategy)
                horseHostPart.add(part)
                val horse0 = part.getHorse()
                var stack = horse0.getTrackStack()
                var track = stack.selectTrackByName("start_walk_head_down_left")
                // jump to last frame
                track.gotoLastFrame()

                horse0.worldX = 253.73134f * vs
                horse0.worldY = 865.67163f * vs

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                val horse1 = part.getHorse()
                stack = horse1.getTrackStack()
                track = stack.selectTrackByName("start_walk_left")
                track.clip.gotoFrame(11)

                horse1.direction = 1
                horse1.worldX = 708.9552f * vs
                horse1.worldY = 860.44775f * vs
                // A factor of 0.9 shrinks this horse relative to its default scale. The third
                // horse is enlarged by 1.1.
                horse1.setScale(horse1.getScale() * 0.9f)

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                val horse2 = part.getHorse()
                stack = horse2.getTrackStack()
                track = stack.selectTrackByName("graze_left")
                horse2.direction = 1

                horse2.worldX = 634.32837f * vs
                horse2.worldY = 880.597f * vs
                horse2.setScale(horse2.getScale() * 1.1f)
            } else if ("1" == shotId) {
                var part = horseHostPart.createHorsePart(0, horseStrategy)
                horseHostPart.add(part)
                val horse0 = part.getHorse()
                var stack = horse0.getTrackStack()
                var track = stack.selectTrackByName("start_walk_head_down_left")
                // jump to last frame
                track.gotoLastFrame()

                horse0.worldX = 320.8955f * vs
                horse0.worldY = 869.40295f * vs

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                val horse1 = part.getHorse()
                stack = horse1.getTrackStack()
                track = stack.selectTrackByName("start_walk_left")
                track.clip.gotoFrame(11)

                horse1.direction = 1
                horse1.worldX = 708.9552f * vs
                horse1.worldY = 860.44775f * vs
                horse1.setScale(horse1.getScale() * 0.9f)

                part = horseHostPart.createHorsePart(1, horseStrategy)
                horseHostPart.add(part)
                val horse2 = part.getHorse()
                stack = horse2.getTrackStack()
                track = stack.selectTrackByName("graze_left")
                horse2.direction = 2

                horse2.worldX = 634.32837f * vs
                horse2.worldY = 880.597f * vs
                horse2.setScale(horse2.getScale() * 1.1f)
            }
        }

        // Only shot "10" waits for the atmosphere atlas. Every other id runs the callback at once.
        if ("10" == shotId) {
            runAfterSkyLoaded(callback)
        } else {
            callback.run()
        }
    }

    /**
     * Replaces the host's horses with two posed ones for video capture, using the same track
     * choices and positions as tablet shot "0". It clears them with removeAll, while
     * setupScreenshot clears the container's children.
     */
    override fun setupVideoCapture(trackId: String) {
        val horseStrategy = horseHostPart.areas[0] as HorseWalkingArea
        horseHostPart.removeAll()

        // two walking horses
        val vs = view.vectorScale
        var part = horseHostPart.createHorsePart(0, horseStrategy)
        horseHostPart.add(part)
        val horse0 = part.getHorse()
        val stack = horse0.getTrackStack()
        val track = stack.selectTrackByName("start_walk_head_down_left")
        // jump to last frame
        track.gotoLastFrame()
        horse0.worldX = 82.089554f * vs
        horse0.worldY = 860.44775f * vs
        // Each part is browsed only after its track and position are set.
        part.browse()

        part = horseHostPart.createHorsePart(1, horseStrategy)
        horseHostPart.add(part)
        val horse1 = part.getHorse()
        val stack2 = horse1.getTrackStack()
        val track2 = stack2.selectTrackByName("start_walk_left")
        track2.clip.gotoFrame(11)
        horse1.direction = 1
        horse1.worldX = 820.8955f * vs
        horse1.worldY = 860.44775f * vs
        part.browse()
    }
    
}
