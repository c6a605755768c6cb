/*
 * Implements a vessel that sinks, using SinkingAction as its tween to drive a downward drift,
 * sway, a roll-and-bob animation and a splash burst before finishing. The splash particles are
 * built on the renderer after the vessel is added. The sinking sound is prepared when the vessel
 * joins the stage and disposed when it leaves. The first activate call, made before
 * initialization, disables touch and requests the sound. SinkingAction itself calls activate(1)
 * once half of screenWidthUnits has elapsed in seconds.
 */
package app.ocean2

import animal.OceanVesselsPart
import animal.SpriteSplashParticles
import app.config2.Dispatcher
import app.math.MathUtil
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import rs.lib.mp.pixi.Matrix2
import rs.lib.sound.SoundPlayer

class SinkingVessel(oceanLife: OceanVesselsPart, symbolName: String, info:VesselActor.Companion.VesselInfo) : SwimmingCreature(oceanLife, symbolName, info) {
    private lateinit var splash0: SpriteSplashParticles
    private var sinkSound: SoundPlayer? = null

    init {
        isInteractive = true
    }

    /**
     * Only the call made before initialization mutes touch and starts the sound; later calls go
     * straight to the base class.
     */
    override fun activate(vesselMode: Int) {
        if (!isInitialized) {
            this.touchEnabled = false
            this.sinkSound?.setPlayRequested(true)
        }
        super.activate(vesselMode)
    }
    

    override fun createTween(): VesselTween {
        return  SinkingAction(this)
    }

    override fun doAdded() {
        super.doAdded()
        // Posted to the renderer, so splash0 is assigned later than doAdded returns.
        context.renderer.post {
            splash0 = SpriteSplashParticles(context.renderer, this)
            addChild(splash0)
            splash0.scaleSize(200f)
            splash0.particles.scale = 1f
            splash0.scaleEmission(1f)
            splash0.particles.setAngles(0f, 45f)
            splash0.particles.setAlpha(0.7f)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val model = checkNotNull(checkNotNull(this.landscapeView.context).soundManager)
        this.sinkSound = SoundPlayer(model, "sound/yolib/ys_sinking.ogg").apply {
            this.setLooping(false)
            setVolume(0.8f)
            prepare()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.sinkSound?.dispose()
    }


    class SinkingAction(private val vessel: SinkingVessel): VesselTween(vessel) {

        /**
         * Seconds accumulated from ticks; threshold is replaced by screenWidthUnits when the tween
         * starts.
         */
        private var t = 0f
        private var threshold = 1f

        override fun doStart() {
            super.doStart()
            threshold = vessel.screenWidthUnits
        }

        override fun doTick(dt: Long) {
            val dtS = dt * 0.001f
            t += dtS
            val now = Dispatcher.now()
            val h = actor.height / actor.scale
            vessel.splash0.setTime(t)
            applySway(dt, now, h)

            // p ramps from 0 to 1 over 3 s, so the per-tick sink step shrinks quadratically: at t
            // = 1.5 s it adds h * 0.25, and from 3 s on it adds nothing.
            val p = MathUtil.clamp01(t / 3f)
            actor.content.y += h * (1f - p).pow(2f)
            if (vessel.isInitialized) {
                applyAnimation(now, h)
            }
            else {
                // init
                if (t > threshold * 0.5f) {
                    vessel.activate(1)
                }
            }

            // The vessel's screen position is normalized by the landscape view size and fed to the
            // ripple as a touch under wakeId.
            if (vessel.isInteractive) {
                val touch = Matrix2(actor.screenX, actor.screenY)
                touch.a = touch.a / vessel.oceanLife.waterLayer.landscapeView.width.toFloat()
                touch.b = touch.b / vessel.oceanLife.waterLayer.landscapeView.height.toFloat()
                ripple.onTouch(vessel.oceanLife.waterLayer, touch, wakeId)
            }
        }

        /**
         * The dt argument receives the Dispatcher.now() value passed from doTick. The fallback
         * therefore subtracts startTime and converts milliseconds to seconds.
         */
        override fun applyAnimation(dt: Long, h: Float) {
            // while the sound plays, its position drives the animation
            val sinkSound = vessel.sinkSound
            val t = if (sinkSound != null && sinkSound.isPlaying) {
                sinkSound.position
            }
            else {
                (dt - vessel.startTime) * 0.001f
            }
            // The splash starts once, 0.8 s in, because isReady stops it from being restarted on
            // later ticks.
            if (t > 0.8f) {
                if (!vessel.splash0.isReady) {
                    vessel.splash0.start()
                }
            }
            // p passes 1 at 1.5 s, and the tween finishes once p exceeds 2, that is, after 3 s.
            val p = t / 1.5f
            if (p > 2f) {
                finish()
                return
            }

            val q = min(p, 1f)
            val p1 = sqrt(q)


            // q caps at 1 and p1 = sqrt(q) eases the motion. At q = 1, angle = 5π/2, so rota = 1
            // and the rotation step is 0.5, while verticalShift = sin(2.5π) * 1.8 = 1.8 heights.
            val angle = p1 * (5 * PI) / 2
            val rota = cos(angle) * (5 * PI) * p1 / 4 + sin(angle)
            val verticalShift = sin(PI.toFloat() * p1 * 2.5f) * q * 1.8f

            actor.content.y += verticalShift * h
            actor.content.rotation += rota.toFloat() * 0.5f * p1

            // Forward speed falls linearly to zero as q reaches 1.
            actor.vx = vessel.speed * (1f - q)
        }
    }
}
