/*
 * Builds one plane's display object from the sprite tree of its grandparent PlanesPart, wraps it
 * in an Actor2d and keeps its lights and colors in step with night and flip direction. Attaching
 * the part registers a tick listener that blinks the top light and advances the actor and any
 * running script. Attaching the display object builds the children, adds the actor to the planes
 * container and subscribes to flips. updateLight is the shared color path: it runs after the
 * build, on each flip and on landscape light changes.
 */
package airport2

import app.config2.DebugFlags
import app.config2.Log2
import app.device2.Assertions
import app.gradient.ColorTransforms
import app.landscape4.LandscapeDelta
import app.time.TimeSpeed
import rs.lib.gl.actor.Actor2d
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import rs.lib.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

@Suppress("UndeclaredAbstractMethod")
class PlanePart(private val symbolId: String) : LandscapePart() {
    lateinit var actor: Actor2d
        private set
    private var script: Script? = null
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    var overlay: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite

    /**
     * Flipping changes the wing light color, so colors are recomputed on every flip.
     */
    private val flipListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateLight()
        }
    }

    private val tickListener : EventListener<Event> = object : EventListener<Event> {

        override fun onEvent(event: Event) {
            val delta = context.ticker.delta

            if (!DebugFlags.disableBlinking) {
                // blink the top light
                val content = actor.content as DisplayObjectContainer
                // Throws IllegalStateException if the built symbol has no topLight_mc child.
                val light = checkNotNull(content.getChildByNameOrNull("topLight_mc"))
                // Scaled milliseconds modulo 1000 below 50 means the light shows for 50 of every
                // 1000 units, e.g. a scaled time of 12030 gives 30, so it is visible.
                light.visible = ((System.currentTimeMillis() * TimeSpeed.factor.toDouble() % 1000) < 50)
            }
            actor.tick(delta)
            script?.tick(delta)
        }
    }

    /**
     * Recurses into every container child, so labels at any depth under the skin are reached.
     */
    private fun flipLabels(container: DisplayObjectContainer) {
        for (child in container.children) {
            if (child.name == "label") {
                // Labels get scaleX 1 when the actor is flipped and -1 otherwise.
                child.scaleX = if (actor.isFlipX) 1f else -1f
            }
            if (child.name == "tailLabel") {
                val tailContainer = child as DisplayObjectContainer
                // Falls back to the tailLabel container itself when it has no inner label.
                val tailLabel = tailContainer.getChildByNameOrNull("label") ?: tailContainer
                tailLabel.scaleX = if (actor.isFlipX) 1f else -1f;
            }
            val childContainer = child as? DisplayObjectContainer ?: continue
            flipLabels(childContainer)
        }

    }

    fun updateSkinLabels() {
        val content = actor.content as DisplayObjectContainer
        val skin = content.getChildByNameOrNull("skin")
        // Returns quietly when the skin is missing or is not a container.
        if (skin !is DisplayObjectContainer) return
        flipLabels(skin)
    }

    override fun doAttach() {
        context.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        // Casting throws ClassCastException unless the parent's parent is a PlanesPart.
        val planes = checkNotNull(parent).parent as PlanesPart
        val symbols = planes.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = symbols.buildWithData(symbolId)
        @Suppress("SENSELESS_COMPARISON")
        if (dob == null) {
            Log2.i("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId);
            return
        }

        this.actor = Actor2d(dob)
        this.actor.data = this
        val container = dob as DisplayObjectContainer
        // Body and closeWingLight must exist, since the non-null casts throw otherwise, while top,
        // tailSpot and cabinLight may be null.
        this.body = symbols.addChildByKey(container, "body_mc") as Sprite
        this.top = symbols.addChildByKey(container, "top")
        this.topLight = symbols.addChildByKey(container, "topLight_mc")
        this.tailSpot =  symbols.addChildByKey(container, "tailSpot_mc")
        this.cabinLight = symbols.addChildByKey(container, "cabinLight_mc") as Sprite?
        this.closeWingLight = symbols.addChildByKey(container, "closeWingLight_mc") as Sprite

        // invert the initial visibility of the top light
        val toProcess = checkNotNull(this.topLight)
        toProcess.visible = !toProcess.visible

        // The actor width comes from the body alone, not the whole content.
        this.actor.width = this.body.width


        planes.container.addChild(this.actor)

        // Both lights start hidden, and updateLight then sets them by night state.
        closeWingLight.visible = false
        cabinLight?.visible = false

        actor.onFlipX.add(flipListener)

        updateLight()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
    }

    override fun doDetachDob() {
        val dob = checkNotNull(dob)
        checkNotNull(dob.parent).removeChild(dob)
    }

    protected override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.all || delta.lightChanged) {
            updateLight()
        }
    }

    protected override fun doPlay(play: Boolean) {
        script?.play = play
    }

    val planesPart: PlanesPart
        get() = checkNotNull(parent).parent as PlanesPart

    fun isBoing1(): Boolean = Assertions.isMatch(symbolId, "Boing1")

    /**
     * Cancels any previous script, and the new one takes the part's current play state before it
     * starts.
     */
    fun playScript(script: Script) {
        this.script?.cancel()
        this.script = script
        script.play = isPlay
        script.start()
    }

    fun updateLight() {
        // Before attachment the actor and context are not ready, so nothing is recolored.
        if (!this.isAttached) return
        val content = this.actor.content as DisplayObjectContainer
        // Night means the sun is below the horizon.
        val isIsNight = context.momentModel.getAstro().isBelowHorizon()

        setDistanceColorTransform(body, 200f)
        top?.let { setDistanceColorTransform(it, 200f) }
        overlay?.let{ setDistanceColorTransform(it, 200f) }

        content.getChildByNameOrNull("skin")?.let{ setDistanceColorTransform(it, 200f) }

        // ct and closeLightColorTransform are separate stage scratch arrays (v2 and v1), so ct is
        // still the light transform when the wing light color is multiplied by it.
        val ct = Stage.current().v2

        context.applyColorTransform(ct, 200f, "light")

        topLight?.let {
            it.visible = isIsNight

            if (isIsNight) {
                ColorTransforms.apply(it, ct)
            }
        }

        tailSpot?.let {
            it.visible = isIsNight
            val skin = (it as DisplayObjectContainer)
            // tailSpot must contain light_mc and mask_mc, and both stay hidden in either state
            // while only tailSpot itself toggles.
            val light = checkNotNull(skin.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(skin.getChildByNameOrNull("mask_mc"))

            light.visible = false
            mask.visible = false
        }

        cabinLight?.let {
            it.visible = isIsNight
            if (isIsNight) {
                setDistanceColorTransform(it, 200f, "light")
            }
        }

        closeWingLight.visible = isIsNight
        // Not flipped gives green 0x00FF00, flipped gives red 0xFF0000.
        val closeLightColor = if (!actor.isFlipX) 0x00FF00 else 0xFF0000

        val closeLightColorTransform = Stage.current().v1

        ColorUtils.setColor(closeLightColorTransform, closeLightColor)
        // Multiplying by ct makes the wing light follow the landscape light level.
        ColorUtils.multiply(closeLightColorTransform, ct);
        ColorTransforms.apply(closeWingLight, closeLightColorTransform)

    }
}
