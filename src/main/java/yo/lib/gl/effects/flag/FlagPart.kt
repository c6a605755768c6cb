/*
 * Landscape part that shows a country flag on a pole, picked from the current location's country.
 * doCreatePreloadTask starts the flag texture download inside a 500 ms timeout that finishes
 * instead of failing. doAttach adds the pole and flag if that download has no error, then listens
 * for location changes; doDetach undoes both. When the switched location's country differs from
 * flagCountryCode, loadFlag cancels any running download and starts a new one. update() sets wind
 * speed, tints the flag toward white and mixes in the landscape color transform for this part's
 * distance.
 */
package yo.lib.gl.effects.flag

import app.config2.DebugFlags
import app.landscape4.LandscapeDelta
import app.location.PendingUpdates
import app.config2.Log2
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.ColorQuad
import rs.lib.task2.Task2
import rs.lib.task2.TimeoutTask
import app.device2.Assertions
import yo.lib.gl.stage.util.AppdataTexture
import yo.lib.mp.gl.landscape.core.LandscapePart

class FlagPart(id: String, distance: Float) : LandscapePart(id) {
    var flag: Flag? = null
        private set
    @JvmField
    var vectorTopY = 0f
    @JvmField
    var vectorHeight = 40.0f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa
    /**
     * Share of white tint that update() applies before mixing in the landscape light.
     */
    var pastelAlpha = 0.25f
    private var flagTextureTask: BaseTextureTask? = null
    private var riseController: FlagRiseController? = null
    private val colorTransform = ColorUtils.createTransform()
    internal var flagCountryCode: String? = null
    private val onLocationChange: EventListener<Event>

    init {
        this.distance = distance
        onLocationChange = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // Assumes the event is a DeltaEvent whose value is PendingUpdates; only a change
                // of the switched location with a new country code reloads the flag.
                val pendingUpdates = (event as DeltaEvent).value as PendingUpdates
                if (pendingUpdates.switchedChanged) {
                    val countryCode = findCurrentCountryCode()
                    if (!Assertions.isEqual(flagCountryCode, countryCode)) {
                        loadFlag(countryCode)
                    }
                }
            }
        }
    }

    internal fun addFlag(texture: GlTexture) {
        val container = getContainer()
        val scale = vectorScale

        val stock = ColorQuad()
        // Offsets are measured up from the part's origin: with vectorY 100, vectorTopY 60 and
        // scale 1, the pole sits at y -40 with height 40.
        stock.setY((getTopY() - getBottomY()).toFloat())
        stock.setSize(vectorStockWidth * scale, (getBottomY() - getTopY()).toFloat())
        stock.setColor(stockColor)
        container.addChild(stock)


        val height = (vectorHeight * scale).toInt()
        // Width keeps the texture's aspect ratio, e.g. a 256x128 texture at height 40 gives width
        // 256 * 40 / 128 = 80.
        val width = (texture.width * height / texture.height.toFloat()).toInt()
        val windSpeed = getContext().windSpeed

        val flag = Flag(texture)
        flag.setY((getTopY() - getBottomY()).toFloat())
        flag.setSize(width.toFloat() , height.toFloat())
        flag.setWindSpeed(windSpeed)
        container.addChild(flag)
        this.flag = flag
        // update() requires the flag field, so it must run after the assignment above.
        update()
        // The rise animation starts only when the moment model reports isWithin(5) and sun is
        // enabled.
        if (getContext().momentModel.getMoment().isWithin(5) && getContext().isSunEnabled) {
            this.riseController = FlagRiseController(this)
            this.riseController!!.start()
        }
    }

    private fun createDownloadTask(countryCode: String, texture: AppdataTexture): BaseTextureTask {
        val t = this
        val task = checkNotNull(texture.loadTaskBuilder).create()
        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // Reports the download start to the landscape so it can follow loading content.
                t.getLandscape().contentLoadTaskStart(task)
            }
        })
        // addOnce makes the finish listener run a single time for this task and country code.
        task.onFinishSignal.addOnce(DownloadFinishListener(task, this, countryCode))
        return task
    }

    private fun createFlagTexture(name: String): AppdataTexture {
        val size = 256
        // Builds a path such as "flag/256/de.png" for country code "de".
        val fileName = "flag/" + size + "/" + name + ".png"
        return AppdataTexture(checkNotNull(getStage()), fileName, 4)
    }

    private fun findCurrentCountryCode(): String {
        // Throws if the environment model has no current info.
        val info = checkNotNull(getContext().environmentModel.getCurrentInfo())
        return info.country
    }

    private fun loadFlag(countryCode: String) {
        // Cancels the running download so only the newest country's task stays referenced.
        if (this.flagTextureTask != null) {
            this.flagTextureTask!!.cancel()
        }
        val task = this.createDownloadTask(countryCode, this.createFlagTexture(countryCode))
        task.start()
        this.flagTextureTask = task
    }

    internal fun removeFlag() {
        if (this.flag == null) {
            // Callers must check that a flag exists, as doDetach does, or this throws.
            throw IllegalStateException("myFlag is null")
        } else {
            if (this.riseController != null) {
                this.riseController!!.dispose()
                this.riseController = null
            }
            // Removes every child, so the pole and the flag go together.
            this.getContainer().removeChildren()
            this.flag = null
        }
    }

    private fun update() {
        val windSpeed = getContext().windSpeed
        val flag = checkNotNull(this.flag)
        val dob = checkNotNull(this.dob)
        flag.setWindSpeed(windSpeed)
        val fs = dob.requestColorTransform()
        // Tints toward white (16777215 is 0xFFFFFF) by pastelAlpha, then mixes in the landscape
        // transform computed for this part's distance.
        ColorUtils.tint(fs, 16777215, this.pastelAlpha)
        getContext().applyColorTransform(colorTransform, distance)
        ColorUtils.mix(fs, colorTransform, fs)
        dob.applyColorTransform()
    }

    override fun doAttach() {
        Log2.log("doAttach(), this=" + this)
        // Requires doCreatePreloadTask to have run first; the flag is added only when the texture
        // task has no error.
        val textureLoadTask = checkNotNull(this.flagTextureTask)
        if (textureLoadTask.getError() == null) {
            this.addFlag(textureLoadTask.getTexture() as GlTexture)
        }
        getContext().environmentModel.changeEvent.add(this.onLocationChange)
    }

    override fun doCreatePreloadTask(): Task2 {
        Log2.log("doCreatePreloadTask(), this=" + this)
        var countryCode = findCurrentCountryCode()
        // Test and demo builds always load the "us" flag, whatever the location.
        if (DebugFlags.isTestBuild || DebugFlags.isDemoBuild) {
            countryCode = "us"
        }
        this.flagCountryCode = countryCode
        val task = this.createDownloadTask(countryCode, this.createFlagTexture(countryCode))
        this.flagTextureTask = task
        val preloadTask = TimeoutTask(500L, task)
        // After 500 ms the preload finishes instead of waiting, so a slow download does not hold
        // up the landscape.
        preloadTask.setFinishOnTimeout(true)
        return preloadTask
    }

    override fun doDetach() {
        Log2.log("doDetach(), this=" + this)
        getContext().environmentModel.changeEvent.remove(this.onLocationChange)
        if (this.flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Log2.log("doDispose(), this=" + this)
        // Cancels any running download so a finished download cannot act on a disposed part.
        if (this.flagTextureTask != null) {
            this.flagTextureTask!!.cancel()
            this.flagTextureTask = null
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Without a flag there is nothing to recolor, so context changes are ignored.
        if (this.flag == null) {
        } else {
            if (delta.all || delta.weatherChanged || delta.lightChanged) {
                update()
            }
        }
    }

    fun getBottomY(): Int {
        // vectorY times the scale, truncated toward zero by toInt; getTopY does the same with
        // vectorTopY.
        val scale = vectorScale
        return (vectorY * scale).toInt()
    }

    fun getTopY(): Int {
        val scale = vectorScale
        return (vectorTopY * scale).toInt()
    }
}
