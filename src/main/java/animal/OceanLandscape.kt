/*
 * Builds the ocean landscape. `doInit` creates the view, water layer, life category, birds,
 * reflection and wave sound. `doAttach` and `doAfterAttach` then set up projection, reflection and
 * the water features the device supports. `waterLayer` and `oceanLifePart` are lateinit and
 * assigned in `doInit`, so that must run before the attach and preload steps. The preload task
 * downloads sound assets and loads the water layer within a timeout. The info, context and play
 * callbacks keep the life layers and wave sound in step with the landscape's custom JSON, wind and
 * play state.
 */
package animal

import android.os.Build
import landscape.birds.BirdLandscapePart
import app.gl.PerspectiveHelper
import java.io.File
import app.json2.JsonUtils
import app.math.MathUtils
import render.GlRenderer
import rs.lib.task2.CompositeTask
import rs.lib.task2.ThreadedTask
import rs.lib.task2.TimeoutTask
import app.sky.ClassicSky
import sound.SingleSound
import app.config2.Dispatcher
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.model.appdata.AppdataFileDownloadTask
import yo.lib.model.appdata.AppdataRepository
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.model.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    /**
     * Created in `doInit`; later reads fail until it is set.
     */
    lateinit var waterLayer: WaterLayer
    /**
     * Whether this part has a parent is the on/off state that `updateLifeLayers` reads.
     */
    lateinit var oceanLifePart: Category

    /** The life part, as scenarios name it. */
    val oceanPart: Category
        get() = oceanLifePart
    private lateinit var birds: BirdLandscapePart
    lateinit var reflection: LandscapeReflection
    /**
     * Stays null when the context has no sound manager, so each use goes through a safe call.
     */
    private var sound: SingleSound? = null
    /**
     * Set only when the sinking-sound download succeeds; otherwise it stays null.
     */
    var soundFile: File? = null
    /**
     * Kept so that `doDispose` can cancel a load that is still running.
     */
    var soundLoadTask: OceanSoundController.LoadTask? = null

    /**
     * A missing "sand" or "fishAndShips" key counts as true. The fish and the birds are added and
     * removed together, keyed on the fish category alone.
     */
    private fun updateLifeLayers() {
        val landscapeInfo = checkNotNull(info)
        val sandVisible = JsonUtils.getBoolean(landscapeInfo.customJson, "sand", true)
        waterLayer.showBeach = sandVisible
        val showLife = JsonUtils.getBoolean(landscapeInfo.customJson, "fishAndShips", true)
        val abstractFish1 = oceanLifePart
        val animatedLifeOn = abstractFish1.parent != null
        // This early return stops a duplicate add or remove. For example, with the flag false and
        // the category attached, the code removes both parts; a second call then returns here.
        if (showLife == animatedLifeOn) return
        if (showLife) {
            landPart.add(abstractFish1)
            landPart.add(birds)
        } else {
            landPart.remove(abstractFish1)
            landPart.remove(birds)
        }
    }

    private fun updatePlayState() {
        sound?.playing = isPlay
    }

    /**
     * The absolute value is used, so the wind's sign does not matter. The 4 to 12 speed range maps
     * to a factor from 0.5 to 1, so across that range the volume goes from 0.1 to 0.2.
     */
    private fun updateWaveSoundGain() {
        val abs = kotlin.math.abs(context.windSpeed)
        val aMin = 4f
        val aMax = 12f
        val v = MathUtils.interpolate(abs, aMin, aMax, 0.5f, 1f)
        sound?.volume = 0.2f * v
    }

    /**
     * Sizes the water layer to the landscape and enables features by device capability. The layer
     * is inserted at index 0 of the land container, ahead of the existing children.
     */
    override fun doAfterAttach() {
        val landscapeInfo = checkNotNull(info)
        val sandVisible = JsonUtils.getBoolean(landscapeInfo.customJson, "sand", true)
        val container = landPart.container
        val w = waterLayer
        w.reflection = reflection
        w.x = 0f
        w.y = 0f
        w.setSize(width, height)
        // Assumes the renderer is a `GlRenderer`; the cast throws for any other type.
        val isHighEndDevice = (this.renderer as GlRenderer).glesMajorVersion >= 3
        val isDevice2 = Build.VERSION.SDK_INT >= 24
        w.showSSS = isDevice2
        w.showBeach = sandVisible
        w.showDeepWater = false
        w.showLocalFoam = true
        w.showGlobalFoam = isDevice2
        w.showFoamShadow = isDevice2
        // Interactive water needs both GLES 3 or later and API 24 or later. The other SDK-gated
        // effects need only API 24.
        w.showInteractiveWater = isHighEndDevice && isDevice2
        container.addChildAt(w, 0)
    }

    /**
     * Sets up the perspective projector from the current height before the reflection and sky
     * pivot are added. It then applies the custom JSON's life setting.
     */
    override fun doAttach() {
        projector = PerspectiveHelper()
        projector.focalDistance = 25f
        projector.vanishingDistance = -height.toFloat()
        projector.offset = height.toFloat()
        addChildAt(reflection, 0)
        val viewSky = skyPart.sky
        val skyPivot = ClassicSky.ClassicSkyPivot(viewSky)
        reflection.addReflection(skyPivot)
        updateLifeLayers()
    }

    /**
     * The main-thread step builds two downloads. A successful sound download starts a `LoadTask`,
     * whose own success hands its controller to the water layer. The second download only records
     * `soundFile`. The water layer load runs alongside these steps, and the whole group is wrapped
     * in a `TimeoutTask` of 2000.
     */
    override fun doContributePreloadTask(parent: CompositeTask) {
        val task = CompositeTask()
        task.name = "OceanLandscape.preloadTask"
        // Captured here so the nested callbacks use this context rather than reading the property
        // later.
        val landscapeContext = context
        val mainTask = ThreadedTask(Dispatcher.mainThread) {
            val result = CompositeTask()
            result.name = "Ocean.main"
            result.add(OceanSoundController.createDownloadTask().also { soundDownloadTask ->
                soundDownloadTask.onFinishCallbackFun = {
                    if (soundDownloadTask.isSuccess()) {
                        val task = OceanSoundController.LoadTask(
                            landscapeContext,
                            soundDownloadTask.targetDir
                        )
                        task.onFinishCallbackFun = {
                            if (task.isSuccess()) {
                                this@OceanLandscape.waterLayer.soundController = task.soundController
                            }
                        }
                        // Started directly from the download's finish callback, outside the
                        // composite task, so the timeout does not cover it.
                        task.start()
                        this@OceanLandscape.soundLoadTask = task
                    }
                }
            })
            result.add(AppdataFileDownloadTask(
                "landscape/ocean/titanic_sinking_0.ogg",
                AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS
            ).also {
                it.onFinishCallbackFun = { event ->
                    val task = event.task as AppdataFileDownloadTask
                    if (task.isSuccess()) {
                        soundFile = task.resultFile
                    }
                }
            })
            result
        }
        // Reports the main step as content loading when it starts.
        mainTask.onStartSignal.add { contentLoadTaskStart(mainTask) }
        task.add(mainTask)
        task.add(WaterLayerLoadTask(waterLayer))
        parent.add(TimeoutTask(2000L, task))
    }

    /**
     * The cancel is posted to the main thread instead of running here, so it happens after this
     * method returns.
     */
    override fun doDispose() {
        waterLayer.dispose()
        sound?.dispose()
        Dispatcher.mainThread.post {
            soundLoadTask?.cancel()
        }
        super.doDispose()
    }

    override fun doInfoChange(delta: LandscapeInfoDelta) {
        updateLifeLayers()
    }

    /**
     * The water layer must exist before the category that wraps it. Both life parts start
     * attached, and `updateLifeLayers` later removes them if the JSON turns them off.
     */
    override fun doInit() {
        val view = OceanView(this)
        this.view = view
        view.setLandParallaxRadiusVector(0f, 0f)
        view.vectorScale = 1.0f
        waterLayer = WaterLayer(view)
        oceanLifePart = Category(waterLayer)
        landPart.add(oceanLifePart)
        val birds = BirdLandscapePart(300f, "birds", "life")
        birds.setBirdOffset(-100f)
        birds.birdType = "seagull"
        birds.vectorHeight = 0f
        this.birds = birds
        landPart.add(birds)
        reflection = LandscapeReflection(context)
        context.soundManager?.let { sound = SingleSound(it, "yolib/waves_loop_1.ogg") }
    }

    override fun doLandscapeContextChange() {
        updatePlayState()
        updateWaveSoundGain()
    }

    override fun doPlayChange(play: Boolean) {
        updatePlayState()
    }

    /**
     * Refills the life category before running the callback synchronously.
     */
    override fun setupScreenshot(shotId: String, callback: Runnable) {
        oceanLifePart.clear()
        oceanLifePart.populate()
        callback.run()
    }

    /**
     * Clears the life category and, unlike the screenshot path, does not repopulate it.
     */
    override fun setupVideoCapture(trackId: String) {
        oceanLifePart.clear()
    }

    companion object
}
