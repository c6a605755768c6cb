/*
 * Creature is a landscape actor that moves and animates through an ArmatureBody. Its speed, scale
 * and direction setters feed updateXSpeed, updateZSpeed and updateTimeScale, which keeps velocity
 * and animation playback rate in step. Between doAdded and doRemoved it listens to the landscape
 * context's change event and re-tints its body when the light changes. From the moment a body is
 * assigned until disposal it also listens to that body's armature changes. Subclasses customise it
 * through the open hooks doArmatureChange, doParachuteSwitch and doParachutePivotPoint, while
 * scripts read its speed, direction and flags.
 */
package yo.lib.gl.town.creature

import app.screen.ScreenMetrics
import app.landscape4.LandscapeDelta
import app.config2.Log2
import app.random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import weather.CurrentWeather
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.town.street.WelriVex

open class Creature(context: CreatureContext) : LandscapeActor(checkNotNull(checkNotNull(context.welriVex).view), DisplayObjectContainer()) {
    @JvmField
    var toHoldOnPress = false
    @JvmField
    var vectorScale = 0f

    var welriVex: WelriVex
        protected set

    @JvmField
    var profileProjection = false

    @JvmField
    var tapSoundNames: Array<String>? = null

    /**
     * A change goes through setScale, so both velocities and the animation time scale are
     * recomputed; assigning the current value does nothing.
     */
    var identityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            setScale(value)
        }

    var canDragHorizontally = false

    var canDragUp = true

    /**
     * doParachuteSwitch runs only on an actual change, never on a repeated assignment.
     */
    var isParachuteOpen = false
        set(value) {
            if (field == value) return
            field = value
            doParachuteSwitch(value)
        }

    var preferredSpeed = Float.NaN

    /**
     * When NaN, it is not set.
     */
    @JvmField
    var targetSpeed = Float.NaN
    @JvmField
    var acceleration = Float.NaN

    /**
     * This is multiplier for animation time play based on x speed.
     */
    @JvmField
    var animationXSpeed = 1f

    /**
     * This is multiplier for animation time play based on z speed.
     */
    @JvmField
    var animationZSpeed = 1f

    /**
     * A change re-derives only the animation time scale; vx and vz keep their old values until
     * updateXSpeed or updateZSpeed runs, which is why ProfileWalkScript calls updateXSpeed after
     * adjusting speed.
     */
    var speed = 1f
        set(value) {
            if (field == value) return
            field = value
            updateTimeScale()
        }

    @JvmField
    var tapVolumeFactor = 0.1f

    protected var tempPoint: Matrix2 = Matrix2()
    protected lateinit var _body: ArmatureBody

    @JvmField
    protected var testWeather: CurrentWeather? = null

    init {
        setInteractive(true)
        welriVex = context.welriVex

        // The projector is copied once here from the landscape view.
        projector = landscapeView.projector
        if (context.weather != null) {
            this.testWeather = context.weather
        }
        setZOrderUpdateEnabled(true)
        toDisposeOnExit = false
    }

    private val handleLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            this@Creature.onLandscapeContextChange(e as DeltaEvent)
        }
    }

    private val onArmatureChange = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            this@Creature.doArmatureChange()
        }
    }

    /**
     * The open hook is called once, on first read; later reads return that same Matrix2.
     */
    val parachutePivotPoint: Matrix2 by lazy { doParachutePivotPoint() }

    companion object {
        /**
         * A single counter shared by every Creature instance.
         */
        @JvmField
        var ourNameCounter = 0
    }

    var body: ArmatureBody
        get() = _body

        set(value) {
            // body must be assigned before speed or scale change, because updateTimeScale reads
            // it; each assignment adds the armature listener to the new body.
            this._body = value
            _body.onArmatureChange.add(onArmatureChange)
        }

    private fun updateTimeScale() {
        // Faster walking or smaller scale speeds up playback; e.g. speed 1, animationXSpeed 1,
        // scale -0.5, density 2 gives 1 / 0.5 / 2 = 1, and abs keeps flipped scales positive.
        val t = speed * animationXSpeed / Math.abs(scale) / ScreenMetrics.density
        body.setTimeScale(t)
    }

    override fun doAdded() {
        super.doAdded()
        // Added here and removed in doRemoved, so a creature off stage receives no light updates.
        landscapeView.context.onChange.add(handleLandscapeContextChange)
        autoSizeAndHitArea()
        if (width < 1) {
            Log2.i("width < 1")
        }
        updateLight()
    }

    protected open fun doArmatureChange() {

    }

    override fun doDispose() {
        // Teardown order: detach from the parent, cancel any running script, then dispose the body
        // and drop its listener before the base class runs.
        parent?.removeChild(this)

        val s = script
        if (s != null) {
            if (s.isRunning) s.cancel()
            script = null
        }
        body.dispose()
        body.onArmatureChange.removeListener(onArmatureChange)
        super.doDispose()
    }

    open fun doParachutePivotPoint(): Matrix2 {
        return Matrix2(0f, 0f)
    }

    protected open fun doParachuteSwitch(isOpen: Boolean) {

    }

    override fun doRemoved() {
        landscapeView.context.onChange.remove(handleLandscapeContextChange)
        super.doRemoved()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // A new direction flips the sign of both velocities.
            super.direction = value
            updateXSpeed()
            updateZSpeed()
        }

    override fun getScale(): Float {
        return super.getScale()
    }

    protected fun makeTapSound() {
        var volumeFactor: Float
        val soundBase = landscapeView.context.soundBase
        val tapSoundNames = this.tapSoundNames

        if (soundBase != null && tapSoundNames != null) {
            // E.g. tapVolumeFactor 0.1 gives 0.4; with identityVolumeZ 500 and worldZ 1000 it
            // becomes 0.4 × 0.25 = 0.1, an inverse-square falloff with depth.
            volumeFactor = tapVolumeFactor * 4f
            if (!this.welriVex.identityVolumeZ.isNaN()) {
                val z = this.welriVex.identityVolumeZ
                volumeFactor *= z * z / (this.worldZ * this.worldZ)
            }
            val soundName = RandomUtils.randomElement(tapSoundNames)
            // stereo position from -1 (left edge) to 1 (right edge)
            val direction = screenX / this.landscapeView.width * 2 - 1
            // Volume is clamped to 0..1 and pan to -1..1, so off-screen creatures pan fully to one
            // side.
            val volume = 1f.coerceAtMost(0f.coerceAtLeast(volumeFactor))
            val pan = 1f.coerceAtMost((-1f).coerceAtLeast(direction))
            soundBase.startSound("yolib/" + soundName, volume, pan)
        }
    }

    protected open fun onLandscapeContextChange(e: DeltaEvent) {
        if (this.isDisposed) return
        val delta: LandscapeDelta = e.delta as LandscapeDelta
        // Only a full change or a light change triggers re-tinting.
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
    }

    override fun setScale(scale: Float) {
        super.setScale(scale)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    protected fun updateLight() {
        // Depth in meters, as the bike's light takes it: worldZ divided by the projector scale,
        // e.g. worldZ 1000 with scale 4 gives 250.
        val distance = worldZ / landscapeView.projector.scale
        val csm = body.display.requestColorTransform()
        landscapeView.context.applyColorTransform(csm, distance)
        body.display.applyColorTransform()
    }

    fun updateXSpeed() {
        vx = speed * this.zScale * directionSign
    }

    fun updateZSpeed() {
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }
}
