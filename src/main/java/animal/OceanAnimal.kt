/*
 * An ocean creature actor that is placed at a random depth and facing, sized from its info length,
 * lit from the landscape context and mirrored in the ocean reflection. Adding it to the stage
 * registers a light listener, a reflection item and three splash emitters, and stage removal takes
 * down the listener and the reflection. startJump runs a JumpScript that each tick moves the
 * sprite along a parabola, advances the splash emitters' time, and feeds a water ripple wakepoint
 * at the sprite's screen position. The script also starts the later splashes and a sound at set
 * progress points, and finishes once progress passes 2.5. placeAt and alignScreenX set the screen
 * position.
 */
package animal

import app.landscape4.LandscapeDelta
import landscape.applyColorTransform
import app.math.MathUtil
import app.random.RandomUtils
import random.RandomSource
import rs.lib.gl.actor.Actor2dScript
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureQuad
import app.config2.Dispatcher
import app.config2.FloatRange
import yo.lib.gl.effects.water.real.InteractiveRipple
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign

open class OceanAnimal(val oceanLife: OceanVesselsPart, name: String, val info: AnimalInfo) : LandscapeActor(oceanLife.view, DisplayObjectContainer()) {
    private val sprite: TextureQuad
    private val clipContainer: DisplayObjectContainer

    private lateinit var splash0: AnimalSplashParticles
    private lateinit var splash1: AnimalSplashParticles
    private lateinit var splash2: AnimalSplashParticles
    protected var speed: Float = 0f
        private set
    protected var jumpHeight: Float = 1f
        private set

    init {
        setZOrderUpdateEnabled(true)
        worldY = 0f
        // Picks one of two direction values with even odds.
        direction = if (RandomSource.instance.nextFloat() < 0.5f) 1 else 2
        worldZ = RandomUtils.randomValue(info.zRange)
        jumpHeight = RandomUtils.randomValue(info.jumpHeightRange)
        clipContainer = DisplayObjectContainer()
        sprite = checkNotNull(oceanLife.spriteTree.buildByKey(name)) as TextureQuad
        clipContainer.addChild(sprite)
        container.addChild(clipContainer)
        val fatnessFactor = 8f
        // The clip spans eight sprite widths on each side and eight sprite heights above y 0,
        // ending at y 0, so anything below y 0 is cut off; this hides the sprite while it sits at
        // two sprite heights in doStart.
        clipContainer.setClipRect(Rectangle(-sprite.width * fatnessFactor, -sprite.height * fatnessFactor, sprite.width * 2 * fatnessFactor, sprite.height * fatnessFactor))
        val bounds = Matrix2()
        DisplayObjectUtils.measureBounds(this.content, bounds)
        // Scale is 10 divided by the measured bounds x, times length and 1.5; for example bounds x
        // 20 and length 4 give 10 / 20 * 4 * 1.5 = 3.
        setScale(10f / bounds.x * info.length * 1.5000001f)
    }


    /**
     * Throws ClassCastException if the landscape is not an OceanLandscape.
     */
    private val landscapeReflection: LandscapeReflection get() = (this.oceanLife.landscape as OceanLandscape).reflection

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val contextChanges: LandscapeDelta = checkNotNull(e).value as LandscapeDelta
        // Other kinds of context change leave the lighting as it is.
        if (contextChanges.all || contextChanges.lightChanged) {
            updateLight()
        }
    }

    private fun updateLight() {
        val colorTransform = this.content.requestColorTransform()
        // The tint depends on worldZ, so it must be applied again whenever depth or light changes.
        context.applyColorTransform(colorTransform, worldZ)
        this.content.applyColorTransform()
    }

    /**
     * Only splash0 starts here; splash1 and splash2 wait for JumpScript to reach set progress
     * points.
     */
    override fun doAdded() {
        super.doAdded()
        updateLight()
        context.onChange.on(this::onLandscapeContextChange)
        reflection = LandscapeReflection.ReflectionItem(clipContainer)
        reflection.alpha = .4f
        landscapeReflection.addReflection(reflection)

        splash0 = AnimalSplashParticles(this)
        splash1 = AnimalSplashParticles(this)
        splash2 = AnimalSplashParticles(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.scaleSize(.7f)
        splash1.scaleSize(1f)
        splash2.scaleSize(.7f)
        splash2.particles.setColorScale(1.5f)
        splash2.scaleEmission(1.9f)

        // splash0 leans 45 degrees toward the side of the jump, which is taken from the sign of
        // jumpWidth.
        splash0.particles.setAngles(45f * sign(info.jumpWidth), 30f)
        splash1.particles.setAngles(0f, 70f)
        splash2.particles.setAngles(0f, 20f)

        splash1.particles.scale = .75f
        // The two smaller splashes get half of 0.75, which is 0.375.
        splash0.particles.scale = splash1.particles.scale * .5f
        splash2.particles.scale = splash1.particles.scale * .5f

        // Dividing by scale gives the offset in unscaled units; for example width 100 and
        // splashDistance 0.8 put both splashes at x 80.
        val width = sprite.width / scale
        splash1.x = width * info.splashDistance
        splash2.x = splash1.x

        splash0.start()
    }

    override fun doStageRemoved() {
        context.onChange.off(this::onLandscapeContextChange)
        super.doStageRemoved()
        landscapeReflection.removeReflection(reflection)
    }

    /**
     * Set in doAdded; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var reflection: LandscapeReflection.ReflectionItem

    /**
     * Taps are ignored.
     */
    override fun doTap(e: PixiEvent) {
    }

    fun startJump() {
        val jumpScript = JumpScript(this)
        runScript(jumpScript)
    }

    class JumpScript(animal: OceanAnimal) : Actor2dScript(animal) {

        private val waterLayer: WaterLayer = animal.oceanLife.waterLayer
        private val ripple: InteractiveRipple = waterLayer.interactiveTouch
        /**
         * Stays -1 until doStart registers a wakepoint; doFinish unregisters whatever id it holds.
         */
        private var wakepointId = -1
        private var animal: OceanAnimal = animal
        private var elapsed = 0f
        private var jumped: Boolean = false
        private var delay = 0f
        private var jumpFactor = 1f

        override fun doFinish() {
            super.doFinish()
            ripple.unregisterWakepoint(this.wakepointId)
        }

        override fun doStart() {
            // Starts from the script's own delay field, which is 0, not from info.delay.
            animal.sprite.rotation = this.delay
            animal.sprite.y = animal.sprite.height * 2f
            Dispatcher.checkThread()
            this.wakepointId = ripple.registerWakepoint()
            // Longer or higher arcs give a larger factor, which stretches the jump time in doTick.
            jumpFactor = MathUtil.arcLength(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.jumpHeight) * 2f
        }

        override fun doTick(deltaMillis: Long) {
            // Converts milliseconds to seconds.
            elapsed += .001f * deltaMillis
            animal.splash0.setTime(elapsed)
            animal.splash1.setTime(elapsed)
            animal.splash2.setTime(elapsed)

            // t reaches 1 after duration * jumpFactor * 0.25 seconds; for example duration 4 and
            // jumpFactor 2 give 2 seconds.
            val t = elapsed / (animal.info.duration * jumpFactor * .25f)

            // parabolic jump path; h is the slope used for the body rotation
            val c2 = 1 / (animal.info.jumpWidth * animal.info.jumpWidth)
            val a = (2 * t - 1)
            // h is negative in the first half and positive in the second, so the body tilts one
            // way while rising and the other way while falling.
            val h = c2 * 2 * a * animal.jumpHeight
            // With a = 2t - 1, (a*a - 1) is 0 at t 0 and t 1 and -1 at t 0.5, so the sprite rises
            // jumpHeight sprite heights at mid-jump; for example jumpHeight 0.5 gives half a sprite
            // height.
            animal.sprite.y = (a * a - 1) * animal.sprite.height * animal.jumpHeight
            // yBias shifts the whole path by that many sprite heights.
            animal.sprite.y += animal.sprite.height * animal.info.yBias
            // x grows linearly with t and keeps going past t 1, up to 2.5 jumpWidth sprite widths
            // before the script ends.
            animal.sprite.x = animal.sprite.width * t * animal.info.jumpWidth
            animal.sprite.rotation = atan(h * animal.info.angularDamping).toFloat() + animal.speed

            // temporarily move the actor to the sprite position to feed the ripple in normalized screen coordinates
            val px = this.actor.worldX
            this.actor.worldX += animal.sprite.x * this.actor.directionSign
            val touchPoint = Matrix2(this.actor.screenX, this.actor.screenY)
            // Divides by the view size to give coordinates from 0 to 1.
            touchPoint.x /= waterLayer.landscapeView.width.toFloat()
            touchPoint.y /= waterLayer.landscapeView.height.toFloat()
            this.ripple.onTouch(this.waterLayer, touchPoint, this.wakepointId)
            // Restores the actor so that only the ripple sees the shifted position.
            this.actor.worldX = px

            // The jumped flag makes the entry splash and its sound fire once, just after t 0.65.
            if (!this.jumped && t > .65f) {
                this.animal.splash1.start()
                this.jumped = true
                val soundBase = checkNotNull(this@JumpScript.animal.landscapeView.context.soundBase)
                val isLarge = animal.info.length > 10
                // The 0.25 * 4 cancels out, so volume is the depth attenuation times 0.7 or 0.4;
                // for example worldZ 250 attenuates from 0.5. The pan maps the left edge to -1 and
                // the right edge to 1.
                soundBase.startSound(if (isLarge) this.loudSound else this.quietSound, MathUtil.squareAttenuation(1.0f - this.animal.worldZ / 500.0f) * 0.25f * 4f * (if (isLarge) 0.7f else 0.4f), actor.screenX / animal.landscapeView.width * 2 - 1)

            }
            if (!animal.splash2.isReady && t > .95f) {
                animal.splash2.start()
            }

            // Beyond t 2.5 the script stops and reports the actor as exited.
            if (t > 2.5f) {
                finish()
                actor.exited()
            }
        }

        private var quietSound = "splash2.ogg"
        private var loudSound = "splash1.ogg"
    }

    open fun alignScreenX() {
        // Picks a random x across the stage width at y 0, then converts it to the container's
        // local space.
        val screenPosition = Matrix2(this.context.stage.width.toFloat() * (RandomSource.instance.nextFloat()), 0f)
        screenX = (this.oceanLife.container.globalToLocal(screenPosition, screenPosition).x)
    }

    companion object {
        /**
         * The jump uses duration, jumpWidth, jumpHeightRange, yBias and angularDamping;
         * splashDistance places the splashes, and zRange sets depth and placement spread.
         */
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float,
            val splashDistance: Float,
        )
    }

    /**
     * The screen jitter is plus or minus half of view width times scale. The depth jitter is plus
     * or minus half the zRange span times scale; for example zRange 100 to 300 with scale 0.5
     * gives plus or minus 50.
     */
    fun placeAt(screenX: Float, worldZ: Float, scale: Float) {
        val x = this.landscapeView.width * scale
        val z = (info.zRange.end - info.zRange.start) * scale * .5f
        this.worldZ = worldZ + RandomUtils.interpolateSeeded(-z, z)
        this.screenX = screenX + RandomUtils.interpolateSeeded(-x, x) * .5f
        autoSizeAndHitArea()
    }

}
