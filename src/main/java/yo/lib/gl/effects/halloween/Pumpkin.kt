/*
 * Shows a tappable pumpkin made of a day sprite and a night container whose body and inner glow
 * flicker. updateLight() tints the day sprite with the context's color transform and shows the
 * night part only when it is not day and the light is switched on. Context light changes and
 * daytime taps both re-run updateLight(); a daytime tap also toggles the light, while a tap at
 * night plays a random dog sound instead. tick() animates the glow only while the night part is
 * visible.
 */
package yo.lib.gl.effects.halloween

import app.config2.DebugFlags
import app.device.DeviceInfo
import app.display.TapListener
import app.landscape4.LandscapeDelta
import app.random.RandomUtils
import app.util.IndexUtil
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapeView

class Pumpkin(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {

    private val dayOb: DisplayObject
    private val nightOb: DisplayObjectContainer
    private val nightBodyOb: DisplayObject
    private val nightInnerGlowOb: DisplayObject
    private var glowPhase = 0f
    private val angryTapSoundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    /**
     * Toggled only by daytime taps; while false, the night part stays hidden after dark.
     */
    private var isLightOn = true
    private var glowPhaseMax = 1f
    /**
     * Glow phase advance per millisecond; tick() re-randomises it at the end of each cycle.
     */
    private var glowPhaseSpeed = 0.001f
    private val tapListener = TapListener()
    private val colorTransform = ColorUtils.identity()
    private val airColorTransform = ColorUtils.identity()

    /**
     * Scratch point reused by makeSound to convert coordinates.
     */
    private val tempPoint = Matrix2()

    private val handleTap = object : TapListener.TapHandler { override fun handle(event: rs.lib.mp.pixi.RsMotionEvent?) = handleTap() }

    private fun handleTap() {
        val context = this.landscapeView.context
        if (context.skyColorModel.isDay()) {
            isLightOn = !isLightOn
            updateLight()
            makeSound("light_switch_1")
            return
        }
        val tapSoundName = RandomUtils.randomElement(angryTapSoundNames)
        makeSound(tapSoundName)
    }

    private fun makeSound(name: String) {
        val landscapeView = landscapeView
        val context = landscapeView.context
        val soundManager = context.soundBase ?: return
        tempPoint.x = 0f
        val stage = localToGlobal(tempPoint)
        // Converts the pumpkin's origin to landscape container coordinates, then maps x from
        // 0..width onto a pan of -1..1.
        val p = landscapeView.container.globalToLocal(stage)
        val pan = p.x / landscapeView.width * 2f - 1
        var soundName = name
        soundName = "yolib/$soundName"
        soundManager.startSound(soundName, .2f, pan)
    }

    private fun updateLight() {
        val landscapeView = landscapeView
        if (landscapeView.isDisposed) {
            // After disposal, it either throws under the debug flag or does nothing.
            if (DebugFlags.landscapeDisposedCheck) throw RuntimeException("Landscape is already disposed, landscape=" + this.landscapeView.landscape)
            return
        }
        // Without a projector there is no scale for the fallback distance, so it skips the update.
        if (!landscapeView.hasProjector) return
        val context = this.landscapeView.context
        val projector = this.landscapeView.projector
        val nightMode = !context.skyColorModel.isDay() && isLightOn
        var distance = distance
        if (distance.isNaN()) {
            distance = worldZ / projector.scale
        }
        context.applyColorTransform(colorTransform, distance)
        context.applyColorTransform(airColorTransform, distance, "light")
        dayOb.setColorTransform(colorTransform)
        nightOb.isVisible = nightMode
        // The night transform is applied only while the night part is visible.
        if (nightMode) {
            nightOb.setColorTransform(airColorTransform)
        }
    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
        if (isDisposed) return@EventListener
        val delta = (event as DeltaEvent).value as LandscapeDelta
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
    }

    init {
        name = "pumpkin"
        interactive = true
        val bounds = Matrix2()
        DisplayObjectUtils.measureBounds(this, bounds)
        width = bounds.x
        height = bounds.y
        // the hit area is at least 30 density units in each direction
        bounds.x = IndexUtil.atLeast(bounds.x, DeviceInfo.density * 30)
        bounds.y = IndexUtil.atLeast(bounds.y, DeviceInfo.density * 30)
        hitRect = Rectangle(-bounds.x / 2, -bounds.y / 2, bounds.x, bounds.y)
        val spriteTree = checkNotNull(CoreGlView.instance.coreTexturesRepo.current().spriteTree)
        val ob = spriteTree.buildByKey("PumpkinDay") as Sprite
        ob.name = "day"
        dayOb = ob
        container.addChild(dayOb)

        nightOb = spriteTree.buildByKey("PumpkinNight") as DisplayObjectContainer
        nightOb.name = "night"
        container.addChild(nightOb)
        nightBodyOb = nightOb.getChildByNameOrNull("body")!!
        nightInnerGlowOb = nightOb.getChildByNameOrNull("innerGlow")!!

        tapListener.attach(this, handleTap)

        // Registered last so that it is removed again in doDispose.
        landscapeView.context.onChange.add(onLandscapeContextChange)

        // render
        updateLight()
    }

    override fun tick(step: Long) {
        super.tick(step)
        if (nightOb.isVisible) {
            glowPhase += glowPhaseSpeed * step
            if (glowPhase > glowPhaseMax) {
                // Restarts the cycle with a new peak taken from .5 + random*.8 through
                // IndexUtil.clamp, and a speed between 0.05 and 0.45 per thousand ms.
                glowPhase = 0f
                glowPhaseMax = IndexUtil.clamp(1.0, .5 + Math.random() * .8).toFloat()
                glowPhaseSpeed = ((.05f + .4f * Math.random()) / 1000f).toFloat()
            }
            // dt is a triangle wave that rises from 0 at phase 0 to glowPhaseMax at half the cycle
            // and falls back to 0. With max 1 and phase .25, dt is .5, giving body alpha .5 and
            // inner glow .8.
            val dt = (glowPhaseMax - Math.abs(glowPhase - glowPhaseMax / 2) * 2).toDouble()
            nightBodyOb.alpha = IndexUtil.clamp(1.0, .2 + .6 * dt).toFloat()
            nightInnerGlowOb.alpha = IndexUtil.clamp(1.0, .4 + .8 * dt).toFloat()
        }
    }
}
