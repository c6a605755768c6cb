/*
 * Base actor for vessels that cross the ocean landscape. Construction picks a random depth,
 * direction and scale, placeHorizontally positions the vessel, and startExit runs a VesselTween
 * across the landscape. On each tween tick the wind-driven bob and roll are set first. Once a
 * touch has called activate, the chosen sinking animation is added on top, and then the vessel's
 * wake point in the water ripple is moved. Adding the actor to the stage subscribes it to
 * landscape context changes and registers a reflection; removing it undoes both and cancels the
 * running tween. Subclasses such as DuckVessel replace animationType and soundName in their own
 * init.
 */
package app.ocean2

import animal.OceanLandscape
import animal.OceanVesselsPart
import animal.VesselSplashParticles
import app.config2.Dispatcher
import app.config2.FloatRange
import app.landscape4.LandscapeDelta
import app.math.MathUtil
import app.ocean2.VesselActor.Companion.PlacementMode
import app.ocean2.VesselActor.Companion.VesselInfo
import app.random.RandomUtils
import rs.lib.gl.actor.ActorSlideBehavior
import rs.lib.gl.actor.Actor2dScript
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.effects.water.real.InteractiveRipple
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * The content sprite is built from the sprite tree by symbolName; checkNotNull throws
 * IllegalStateException when nothing is built for that key.
 */
abstract class VesselActor(
    val oceanLife: OceanVesselsPart, symbolName: String, val info: VesselInfo
) : LandscapeActor(oceanLife.view, checkNotNull(oceanLife.spriteTree.buildByKey(symbolName))) {
    /**
     * The exit tween kept by startExit so doStageRemoved can cancel it; it stays null until
     * startExit runs.
     */
    private var tweenScript: Actor2dScript? = null
    /**
     * Multiplier on the vertical bob in applySway; the default 0 gives no bob until a caller sets
     * it.
     */
    var swayAmplitude: Float = 0f
    /**
     * Multiplier on the roll angle in applySway; it is 0 by default, like swayAmplitude.
     */
    var rotationAmplitude: Float = 0f

    // vessel horizontal speed in the landscape
    var speed: Float = 0f
    /**
     * Dispatcher time of activation; applyAnimation measures its animation clock from here.
     */
    var startTime: Long = 0
        private set
    /**
     * Set once by activate and never cleared, so activation happens at most once and
     * applyAnimation runs on every tick after it.
     */
    var isInitialized: Boolean = false
        private set
    var isWakeEnabled: Boolean = false
    /**
     * Holds -1 or 1 for the touched side; animations 3 and 4 multiply their roll by it, so the
     * roll direction depends on which side was touched.
     */
    var touchSide: Int = 0
        private set
    /**
     * Sway phase rate per millisecond; with 0.005 a full bob takes about 2π/0.005 ≈ 1257 ms.
     */
    var frequency: Float

    // animation played after activation: 2..5 select a variant, any other value finishes at once
    var animationType: Int = 0
    /**
     * Sound key played on press; subclasses replace it in their init.
     */
    protected var soundName: String = ""

    /**
     * When false, doMotion ignores presses and clicks, though the event is still marked to bubble.
     */
    var touchEnabled: Boolean = false
    /**
     * Optional child named light; updateLight shows it only while the sky color model reports
     * lights on.
     */
    private var lightSprite: DisplayObject? = null
    /**
     * Cached scale read by getScale; it must hold a value before the first setScale call in init.
     */
    private var currentScale: Float
    /**
     * Child named body, or the whole content when there is none; this is what receives the depth
     * color transform.
     */
    private val bodySprite: DisplayObject

    /**
     * Receives the tween's elapsed seconds on each tick, when set.
     */
    protected var driftListener: VesselSplashParticles? = null

    /**
     * Assigned in doStageAdded; reading it earlier throws, so doStageRemoved relies on a prior
     * add.
     */
    lateinit var reflection: LandscapeReflection.ReflectionItem

    init {
        lightSprite = (content as DisplayObjectContainer).getChildByNameOrNull("light")
        frequency = 0.005f
        isWakeEnabled = true
        touchSide = -1
        // Type 1 matches no animation, so an activated base vessel finishes its tween at once;
        // subclass init blocks run after this one and can replace it, as DuckVessel does with 5.
        animationType = 1
        soundName = "yolib/police_radio"
        touchEnabled = true
        // Must be set before the scale assignment below, because setScale compares the new value
        // against it.
        currentScale = 1f
        bodySprite = (content as DisplayObjectContainer).getChildByNameOrNull("body") ?: content
        setInteractive(true)
        setZOrderUpdateEnabled(true)
        worldY = 0f
        // Depth is drawn by RandomUtils.randomPowerFloat from info.zRange and info.power; the same
        // worldZ later drives the color transform and the width-unit getters.
        worldZ = RandomUtils.randomPowerFloat(info.zRange, info.power)
        // A coin flip chooses direction 1 or 2 and sets vx and speed.
        initDirection(Random.nextBoolean())
        val bounds = Matrix2()
        DisplayObjectUtils.measureBounds(content, bounds)
        // Assigning scale goes through setScale, which also sizes the hit area and the clip
        // rectangle.
        scale = 20f / bounds.x * info.duration * 1.5000001f
    }

    private val landscapeReflection: LandscapeReflection
        get() = (oceanLife.landscape as OceanLandscape).reflection

    /**
     * checkNotNull throws on a null event. Light is recomputed only for a full change or a light
     * change, but onContextChanged is called for every event, so subclasses see all of them.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val delta = e.value as LandscapeDelta
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
        onContextChanged(e)
    }

    /**
     * Sets the movement direction and the horizontal speed of the vessel.
     * @param reverse true for direction 2, false for direction 1
     */
    fun initDirection(reverse: Boolean) {
        // direction is assigned first because directionSign is read on the next line.
        direction = if (reverse) 2 else 1
        // Example: wavelength 100 gives |vx| of about 150 units per second; speed keeps this
        // signed starting value, which the animations scale down.
        vx = info.wavelength * 1.5000001f * directionSign
        speed = vx
    }

    /**
     * Sets the horizontal position.
     * @param mode SCREEN - random position within the screen
     * LANDSCAPE - random position within the landscape
     * OFFSCREEN_INSTANT - just off the screen edge, the left one for direction 2, the right one otherwise
     * OFFSCREEN_LANDSCAPE - just off the landscape edge on the same side
     * OFFSCREEN_DELAYED - halfway between the screen edge and the landscape edge on the same side
     */
    open fun placeHorizontally(mode: PlacementMode) {
        var matrix: Matrix2
        when (mode) {
            PlacementMode.LANDSCAPE -> { // any place on landscape
                screenX = RandomUtils.interpolateSeeded(0f, landscapeView.width.toFloat())
            }

            PlacementMode.OFFSCREEN_INSTANT -> { // place for instant visibility
                if (direction == 2) {
                    // place just off the left edge of the screen
                    matrix = Matrix2(0f, 0f) // top left
                    val point = oceanLife.container.globalToLocal(matrix, matrix)
                    screenX = point.x
                    // Moves the vessel a further half width outward, past the screen edge.
                    worldX -= width / 2
                } else {
                    // place just off the right edge of the screen
                    matrix = Matrix2(context.stage.width.toFloat(), 0f) // top right
                    val point = oceanLife.container.globalToLocal(matrix, matrix)
                    screenX = point.x
                    worldX += width / 2
                }
            }

            // Same outward half-width shift as OFFSCREEN_INSTANT, but measured from landscape x 0
            // or from the landscape width.
            PlacementMode.OFFSCREEN_LANDSCAPE -> {
                if (direction == 2) {
                    // place just off the left edge of the landscape
                    screenX = 0f
                    worldX -= width / 2
                } else {
                    // place just off the right edge of the landscape
                    screenX = landscapeView.width.toFloat()
                    worldX += width / 2
                }
            }

            PlacementMode.OFFSCREEN_DELAYED -> {
                if (direction == 2) {
                    // halfway between the left screen edge and the left landscape edge
                    matrix = Matrix2(0f, 0f) // top left
                    val point = oceanLife.container.globalToLocal(matrix, matrix)
                    // The landscape's left edge is x 0, so halving the screen's left x gives the
                    // midpoint; for example, a screen left at 400 gives 200.
                    screenX = point.x * 0.5f
                    worldX -= width / 2
                } else {
                    // halfway between the right screen edge and the right landscape edge
                    matrix = Matrix2(context.stage.width.toFloat(), 0f) // top right
                    val point = oceanLife.container.globalToLocal(matrix, matrix)
                    // Example: a screen right edge at 1600 with landscape width 2000 gives 1800.
                    screenX = MathUtil.lerp(
                        point.x,
                        landscapeView.width.toFloat(),
                        0.5f
                    )
                    worldX += width / 2
                }
            }

            PlacementMode.SCREEN -> { // place on some part of the screen
                // Random x across the stage width, converted to container coordinates; unlike the
                // offscreen modes, no half-width shift is applied.
                val matrix = Matrix2(context.stage.width.toFloat() * Random.nextFloat(), 0f)
                screenX = oceanLife.container.globalToLocal(matrix, matrix).x
            }
        }
    }

    /**
     * Activate by touch.
     */
    open fun activate(side: Int) {
        if (isInitialized) return  // already active
        // Set before notifying oceanLife, so a re-entrant call returns early.
        isInitialized = true
        touchSide = side
        // The animation clock for applyAnimation starts here, not at tween start.
        startTime = Dispatcher.currentTime()
        oceanLife.onVesselAdded(this)
    }

    /**
     * startExit uses this, so subclasses can return their own VesselTween subclass to change sway
     * or animation.
     */
    open fun createTween(): VesselTween {
        return VesselTween(this)
    }

    /**
     * Empty hook, called on every landscape context change.
     */
    protected open fun onContextChanged(e: DeltaEvent?) {
    }

    override fun doMotion(event: PixiEvent) {
        super.doMotion(event)
        // Marked to bubble before the touchEnabled check, so the event continues past this actor
        // even when touch is off.
        event.bubbles = true
        if (!touchEnabled) return
        when (event.type) {
            // press: play the vessel sound, panned by its position
            0 -> {
                val view = landscapeView
                val soundBase = checkNotNull(view.context.soundBase)
                // Pan is -1 at the landscape's left edge, 0 at its middle and 1 at its right edge;
                // for example, screenX 300 of width 1200 gives -0.5.
                soundBase.startSound(
                    soundName,
                    0.2f,
                    (screenX / view.width) * 2 - 1
                )
            }

            // click: activate from the touched side
            1 -> {
                // Maps the actor's origin to global coordinates; touches left of it give side -1,
                // and all others give 1.
                val point = Matrix2()
                localToGlobal(point, point)
                activate(if (event.localX < point.x) -1 else 1)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Light is applied at once, before any context change event arrives.
        updateLight()
        context.onChange.add(::onLandscapeContextChange)
        // A new reflection item is created on each stage add, at 40% opacity, and registered with
        // the landscape reflection.
        reflection = LandscapeReflection.ReflectionItem(this)
        reflection.alpha = 0.4f
        landscapeReflection.addReflection(reflection)
    }

    override fun doStageRemoved() {
        // Teardown mirrors doStageAdded; the finish callback from startExit checks isCancelled, so
        // a cancelled tween does not call exited().
        landscapeReflection.removeReflection(reflection)
        context.onChange.remove(::onLandscapeContextChange)
        tweenScript?.cancel()
        super.doStageRemoved()
    }

    fun startExit() {
        // The tween gets startX 0 and endX the landscape width. exited() runs only when the tween
        // finishes without being cancelled, such as after applySway's bounds check or an
        // animation's finish().
        val tween = createTween()
        tween.startX = 0f
        tween.endX = (landscapeView.width.toFloat())
        tween.setOnFinishCallbackFun {
            if (!tween.isCancelled) exited()
        }
        runScript(tween)
        // Kept so doStageRemoved can cancel it.
        tweenScript = tween
    }

    val relativeX: Float
        /**
         * Horizontal position relative to the landscape width, mirrored unless the direction is 2.
         */
        get() {
            // Example: screenX 300 of width 1200 gives 0.25, or 0.75 when the direction is not 2.
            var coordinate = screenX / landscapeView.width
            if (direction != 2) coordinate = 1 - coordinate
            return coordinate
        }

    /**
     * Time in seconds the vessel needs to cross the landscape width at its depth.
     */
    val landscapeWidthUnits: Float
        get() {
            // Both landscape edges are unprojected to world x at the vessel's depth, and dividing
            // by the speed magnitude gives seconds; for example, a span of 300 at wavelength 100
            // (speed 150) takes 2 s.
            val start = oceanLife.view.projector.unprojectX(0f, worldZ)
            val end = oceanLife.view.projector.unprojectX(oceanLife.view.width.toFloat(), worldZ)
            return (end - start) / (abs(info.wavelength) * 1.5000001f)
        }

    /**
     * Time in seconds the vessel needs to cross the screen width at its depth.
     */
    val screenWidthUnits: Float
        get() {
            // The screen corners are first mapped into container coordinates, then unprojected at
            // this depth, then divided by the same speed as in landscapeWidthUnits.
            var matrix = Matrix2(0f, 0f)
            val nose0 = oceanLife.container.globalToLocal(matrix, matrix)
            val start = oceanLife.view.projector.unprojectX(nose0.x, worldZ)
            matrix = Matrix2(context.stage.width.toFloat(), 0f)
            val nose1 = oceanLife.container.globalToLocal(matrix, matrix)
            val end = oceanLife.view.projector.unprojectX(nose1.x, worldZ)
            return (end - start) / (abs(info.wavelength) * 1.5000001f)
        }

    /**
     * Returns the cached value, the same one the early return in setScale compares against.
     */
    final override fun getScale(): Float {
            return currentScale
        }

    final override fun setScale(value: Float) {
            // Setting the same scale again skips the relayout.
            if (currentScale == value) return
            currentScale = value
            super.setScale(value)
            autoSizeAndHitArea()
            // The clip square is twice the larger side, centered horizontally and extending above
            // the origin; for example, width 40 and height 30 give x -40, y -80, 80 by 80.
            val renderSize = (max(width * 2, height * 2))
            clipRect = Rectangle(
                -renderSize / 2,
                -renderSize,
                renderSize,
                renderSize
            )
        }

    /**
     * Set lighting and color transformation.
     */
    protected open fun updateLight() {
        // lighting
        lightSprite?.visible = context.skyColorModel.isLightOn()

        // The transform depends on worldZ through the context and is applied to bodySprite only.
        val colorTransform = bodySprite.requestColorTransform()
        context.applyColorTransform(colorTransform, worldZ)
        bodySprite.applyColorTransform()
    }

    /**
     * Drives a vessel each frame: movement with edge clamping and sway, the optional activation
     * animation, then the wake update.
     */
    open class VesselTween(private val vessel: VesselActor) : ActorSlideBehavior(
        vessel
    ) {
        /**
         * Tween start time; the sway phase is measured from it.
         */
        protected var startTime: Long = 0
            private set
        /**
         * Resting content y, set in doStart and used by applySway as the center of the bob.
         */
        protected var baseY: Float = 0f
            private set
        /**
         * Stays -1 until doStart registers a wake point.
         */
        protected var wakeId: Int = -1
            private set
        /**
         * Seconds since the tween started, summed from tick deltas and passed to driftListener.
         */
        private var elapsed = 0f

        protected val ripple: InteractiveRipple = vessel.oceanLife.waterLayer.interactiveTouch

        override fun doFinish() {
            super.doFinish()
            // Unregisters only when wake is enabled, matching the registration in doStart.
            if (vessel.isWakeEnabled) ripple.unregisterWakepoint(wakeId)
        }

        override fun doStart() {
            super.doStart()
            // offset is a fraction of the unscaled height; for example, offset 0.1 with height 50
            // at scale 2 gives baseY = y - 0.1 × 25 = y - 2.5.
            baseY = actor.content.y - vessel.info.offset * (actor.height / actor.scale)
            startTime = Dispatcher.currentTime()
            if (vessel.isWakeEnabled) wakeId = ripple.registerWakepoint()
        }

        override fun doTick(delta: Long) {
            val t = Dispatcher.currentTime()
            val realHeight = (actor.height / actor.scale)
            // applySway assigns y and rotation outright, so it must come before applyAnimation,
            // which adds to them; reversing the order would erase the animation.
            applySway(delta, t, realHeight)
            if (vessel.isInitialized) applyAnimation(t, realHeight)
            update()
            // delta is in milliseconds.
            elapsed += delta * 0.001f
            vessel.driftListener?.setTime(elapsed)
        }

        /**
         * Moves the vessel's wake point in the water ripple to the vessel's place on screen.
         */
        protected fun update() {
            if (vessel.isWakeEnabled) {
                val touch = Matrix2(actor.screenX, actor.screenY)
                // The position is divided by the water layer's view size, so a point at the view's
                // right edge gives x 1.
                touch.x /= vessel.oceanLife.waterLayer.landscapeView.width.toFloat()
                touch.y /= vessel.oceanLife.waterLayer.landscapeView.height.toFloat()
                ripple.onTouch(vessel.oceanLife.waterLayer, touch, wakeId)
            }
        }

        protected fun applySway(delta: Long, t: Long, realHeight: Float) {
            val wind = vessel.context.weather
            var velocity = wind.wind.speed.value
            velocity =
                if (java.lang.Float.isInfinite(velocity) || java.lang.Float.isNaN(velocity)) {
                    0f
                } else {
                    WaterLayer.normalizeWindSpeed(velocity)
                }
            val dt = t - startTime
            // vx is per second and delta is in milliseconds.
            actor.worldX += actor.vx * delta / 1000
            if (actor.worldX > getMaxWorldX() || actor.worldX < getMinWorldX()) {
                // Past either bound, x is clamped to that bound and the tween finishes; sway is
                // skipped on this tick.
                actor.worldX = MathUtil.clamp(actor.worldX, getMinWorldX(), getMaxWorldX())
                finish()
                return
            }
            // Kept at least 0.1, so the vessel still bobs in calm wind.
            val swayFactor = max(0.1f, velocity * 0.5f)
            val swayPower1 = 0.2f
            val swayPower2 = 0.2f
            val t1 = dt * vessel.frequency
            // The 0.4π phase lead makes the roll peak at a different time than the bob; the cos
            // term inside sin skews each wave.
            val t2 = dt * vessel.frequency + Math.PI.toFloat() * 0.4f
            val f1 = sin(t1 + cos(t1) * swayPower1)
            val f2 = sin(t2 + cos(t2) * swayPower2)
            actor.content.y =
                baseY - f1 * realHeight * swayFactor * vessel.swayAmplitude
            actor.content.rotation =
                (-f2 * PI.toFloat() * 0.1f * swayFactor * vessel.rotationAmplitude)
        }

        open fun applyAnimation(t: Long, realHeight: Float) {
            // Seconds since activate, not since tween start.
            val dt = (t - vessel.startTime) * 0.001f
            when (vessel.animationType) {
                2 -> {
                    // Over 4 s the vessel sinks by up to 1.8 heights (1.5 + 0.3 at st 1) and turns
                    // up to a half turn, while vx falls to 0; the tween finishes once st passes 1.
                    val st = dt / 4f // time in 0..1
                    actor.content.y += (st.toDouble().pow(4.0)
                        .toFloat() * 1.5f + st * 0.3f) * actor.height
                    actor.content.rotation += st.toDouble()
                        .pow(3.0)
                        .toFloat() * PI.toFloat() * 1f
                    actor.vx = vessel.speed * (1f - st)
                    if (st > 1) finish()
                }

                3 -> {
                    // Pull time is 6 s times duration/14 clamped to 1..2: duration 7 gives 6 s, 21
                    // gives 9 s and 42 gives 12 s.
                    val pullTime = 6f * MathUtil.clamp(
                        vessel.info.duration / 14f,
                        1f,
                        2f
                    )
                    val st = dt / pullTime // time in 0..1
                    actor.content.y += st.toDouble().pow(3.0)
                        .toFloat() * 1f * actor.height
                    actor.content.rotation += st
                        .toDouble()
                        .pow(2.0)
                        .toFloat() * PI.toFloat() * 1.5f * vessel.touchSide * actor.directionSign
                    // Unlike animations 2, 4 and 5, the speed magnitude is re-signed here with
                    // directionSign.
                    actor.vx = abs(vessel.speed) * (1f - st) * vessel.directionSign
                    if (st > 1) finish()
                }

                4 -> {
                    // Runs over 12 s, and sinking uses the unscaled height; for example, st 0.5
                    // gives 0.125 × 1.8 + 0.15 = 0.375 unscaled heights.
                    val st = dt / 12f // time in 0..1
                    actor.content.y += (st.toDouble().pow(3.0)
                        .toFloat() * 1.8f + st * 0.3f) * realHeight
                    actor.content.rotation += st
                        .toDouble()
                        .pow(3.0)
                        .toFloat() * PI.toFloat() * 1f * vessel.touchSide * actor.directionSign
                    actor.vx = vessel.speed * (1f - st)
                    if (st > 1) finish()
                }

                5 -> {
                    // Drop time scales with duration: 30 gives 2 s.
                    val dropDuration = (vessel.info.duration / 15f)
                    val st = dt / dropDuration // time in 0..1
                    actor.content.y += st.toDouble().pow(4.0).toFloat() * 1.5f * actor.height
                    actor.content.rotation += st.toDouble()
                        .pow(3.0)
                        .toFloat() * PI.toFloat() * 1f
                    actor.vx = vessel.speed * (1f - st)
                    if (st > 1) finish()
                }

                else -> finish()
            }
        }
    }

    companion object {

        /**
         * Time in seconds a vessel needs to cross the landscape width at the power mean depth of its z range.
         */
        fun computeScale(view: LandscapeView, v: VesselInfo): Float {
            val rdz = v.zRange
            // Example: zRange 1..3 with power 1 gives (1 + 9) / 2 = 5 and a depth of √5 ≈ 2.24, so
            // the result leans toward the far end.
            val z = (rdz.start.pow(v.power + 1) + rdz.end.pow(v.power + 1)) * 0.5f
            val distZ =
                z.pow(1f / (v.power + 1)) // this is a power mean
            val start = view.projector.unprojectX(0f, distZ)
            val end = view.projector.unprojectX(view.width.toFloat(), distZ)
            return (end - start) / (abs(v.wavelength) * 1.5000001f)
        }

        /**
         * Class describing main metrics of the vessel.
         */
        open class VesselInfo(
            var spawnInterval: Float,
            var wavelength: Float,
            var zRange: FloatRange,
            val power: Float,
            val duration: Int,
            val zIndex: Int,
            val offset: Float
        ) {
            /** The same value as spawnInterval, under the name the spawner writes. */
            var maxX: Float
                get() = spawnInterval
                set(value) {
                    spawnInterval = value
                }
        }

        /**
         * Where to place a vessel horizontally.
         */
        enum class PlacementMode {
            SCREEN,
            LANDSCAPE,
            OFFSCREEN_INSTANT,
            OFFSCREEN_LANDSCAPE,
            OFFSCREEN_DELAYED
        }
    }
}
