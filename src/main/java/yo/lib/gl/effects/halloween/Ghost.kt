/*
 * Renders a two-part ghost, body and face, that fades in once start() is called, bobs on a sine
 * wave, and fades out and signals onFinish when its life timer runs out. Each tick() first moves
 * alpha toward targetAlpha, then counts down the life timer, then recomputes worldY from baseY,
 * flyAltitude and the bob phase. Light changes in the landscape context re-run updateLight(),
 * which re-tints both parts and resets the fade target. A tap calls wingsFlap() and plays a random
 * sound panned by the ghost's screen position.
 */
package yo.lib.gl.effects.halloween

import app.display.TapListener
import app.landscape4.LandscapeDelta
import app.random.RandomUtils
import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.event.Signal
import app.util.IndexUtil
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.sin

/**
 * The container must hold children named "body" and "face", or the !! in init throws.
 */
class Ghost(landscapeView: LandscapeView, c: DisplayObject?, name: String?) : LandscapeActor(landscapeView, c) {
    private var state = IDLE
    /**
     * Milliseconds left before the ghost starts fading out; once below zero it is pinned at -1 on
     * every tick.
     */
    private var lifeTimerMs = -1f
    @JvmField
    var applyLightToFace = false
    @JvmField
    var applyLightToBody = true
    @JvmField
    var lifeDelayMs = 5000f
    private var targetAlpha = 1f
    private val bodyOb: DisplayObject
    private val faceOb: DisplayObject
    private var active = false
    /**
     * Alpha change per millisecond, so a full fade from 0 to 1 takes 5000 ms.
     */
    private val alphaSpeed = .0002f
    private var baseY = 0f
    private var flyAltitude = 0f
    private var yPhase = 0f
    /**
     * Added once per tick, not per millisecond, so one bob cycle takes 100 ticks.
     */
    private val yPhaseSpeed = .01f
    @JvmField
    var identityVolumeZ = Float.NaN

    private val colorTransform = ColorUtils.identity()
    private val airColorTransform = ColorUtils.identity()

    var tapSoundNames: Array<String> = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")

    var bodyAlpha = 1f
        set(value) {
            field = value
            bodyOb.alpha = value
        }

    @JvmField
    var onFinish = Signal<ActorEvent>()

    private val tapListener = TapListener()

    private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
        val delta = (event as DeltaEvent).value as LandscapeDelta
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
    }

    private val handleTap = object : TapListener.TapHandler { override fun handle(event: rs.lib.mp.pixi.RsMotionEvent?) { wingsFlap(); makeTapSound() } }

    init {
        this.name = name

        bodyOb = container.getChildByNameOrNull("body")!!
        faceOb = container.getChildByNameOrNull("face")!!
        interactive = true
        bodyOb.alpha = .6f

        landscapeView.context.onChange.add(onLandscapeContextChange)
        updateLight()
        // Starts invisible; tick() raises alpha only after start() makes the ghost active.
        alpha = 0f
        tapListener.attach(this, handleTap)
    }

    private fun finish() {
        // Leaves the ghost at its resting height, without the bob or flight offset.
        worldY = baseY
        state = FINISH

        onFinish.dispatch(ActorEvent("ghost", this))
    }

    private fun makeTapSound() {
        val soundManager = this.landscapeView.context.soundBase ?: return
        var name = RandomUtils.randomElement(tapSoundNames)
        name = "yolib/$name"
        // Maps screenX from 0..width onto a pan of -1..1; for example, a quarter of the width
        // gives -0.5.
        val pan = screenX / landscapeView.width * 2 - 1
        val identityVolumeZ = identityVolumeZ
        if (identityVolumeZ.isNaN()) throw Error("identityVolumeZ is not defined")
        // Volume falls with the square of depth; with identityVolumeZ 200 and worldZ 400, zScale
        // is 0.25 and the volume is 0.1.
        val zScale = identityVolumeZ * identityVolumeZ / (worldZ * worldZ)
        val volume = .4f * zScale
        soundManager.startSound(name, volume, pan)
    }

    private fun updateFade() {
        // Fully opaque by day, 0.7 otherwise, and 0 once the ghost is inactive, which is what
        // drives the fade-out.
        targetAlpha = if (landscapeView.context.skyColorModel.isDay()) 1f else .7f
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        var distance = distance
        if (distance.isNaN()) {
            // Falls back to a distance derived from depth and projector scale when none is set.
            distance = worldZ / landscapeView.projector.scale
        }
        val context = landscapeView.context
        context.applyColorTransform(colorTransform, distance)
        context.applyColorTransform(airColorTransform, distance, "light")
        // Each part takes either the full light transform or the "light" variant, as its flag
        // chooses.
        bodyOb.setColorTransform(if (applyLightToBody) colorTransform else airColorTransform)
        bodyOb.alpha = bodyAlpha
        faceOb.setColorTransform(if (applyLightToFace) colorTransform else airColorTransform)
        faceOb.alpha = 1f
        updateFade()
    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    fun start() {
        active = true
        state = FLOAT
        lifeTimerMs = lifeDelayMs
        baseY = worldY
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    override fun tick(step: Long) {
        super.tick(step)
        if (state == FINISH) return
        // The step is signed toward the target; if alpha lands past the target, it is snapped onto
        // it.
        if (alpha != targetAlpha) {
            var a = alphaSpeed * step
            if (targetAlpha < alpha) a = -a
            alpha += a
            val alphaDir = a > 0
            val dir = alpha > targetAlpha
            if (alphaDir == dir) {
                alpha = targetAlpha
                // A completed fade to zero ends the ghost only after it has gone inactive.
                if (targetAlpha == 0f && !active) {
                    finish()
                }
            }
        }
        if (state == FINISH) return
        lifeTimerMs -= step
        if (lifeTimerMs < 0) {
            lifeTimerMs = -1f
            active = false
            // If the ghost is already invisible when its time runs out, it finishes at once
            // instead of fading.
            if (alpha == 0f) {
                finish()
                return
            }
            updateFade()
        }
        val vectorScale = landscapeView.vectorScale
        if (vy != 0f) {
            val acc = zScale * 2e-5f * vectorScale
            vy += acc * step
            // flyAltitude never goes below 0, and vy is cleared once it reaches 0.
            flyAltitude = IndexUtil.max(0f, flyAltitude + vy * step)
            if (flyAltitude == 0f) vy = 0f
        }
        yPhase = (yPhase + yPhaseSpeed) % 1f
        worldY = (baseY - (flyAltitude + sin(yPhase * PI * 2) * 10.0 * zScale * vectorScale)).toFloat()
    }

    fun wingsFlap() {
        vy = (-.15 * zScale * landscapeView.vectorScale).toFloat()
        // Each tap extends the life timer by five seconds.
        lifeTimerMs += 5000f
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
