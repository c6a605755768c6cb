/*
 * A tappable easter-egg sprite on the landscape, built from the "EasterEggSymbol" entry of the
 * core sprite tree. It is visible only while its egg is unfound and sun is enabled in the
 * landscape context. Visibility is checked at construction and again each time the egg's found
 * signal fires. A tap marks the egg found, hides it and plays a bell panned by screen position.
 * Light changes recolor it, and doDispose removes the listeners that init registered.
 */
package yo.lib.gl.effects.eggHunt

import app.display.TapListener
import app.egg.Egg
import app.device.DeviceInfo
import app.landscape4.LandscapeDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * checkNotNull throws IllegalStateException if the sprite tree has not been built yet, so the core
 * texture repository must have loaded it before any egg is created.
 */
class EggActor(val egg: Egg, landscapeView: LandscapeView): LandscapeActor(landscapeView, checkNotNull(CoreGlView.getInstance().coreTexturesRepo.getSpriteTreeTask().spriteTree).buildByKey("EasterEggSymbol")) {
    private var tapListener = TapListener()

    private val onEggChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            this@EggActor.isVisible = !this@EggActor.egg.isFound && landscapeView.getContext().isSunEnabled
        }
    }

    private val handleTap = object : TapListener.TapHandler {
        override fun handle(event: RsMotionEvent?) {
            this@EggActor.egg.setFound(true)
            this@EggActor.isVisible = false
            this@EggActor.makeTapSound()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            // Context events can still arrive after disposal, so a disposed actor ignores them.
            if (this@EggActor.isDisposed()) return
            // Both casts assume a DeltaEvent carrying a LandscapeDelta; any other payload throws
            // ClassCastException.
            val delta = (event as DeltaEvent).delta as LandscapeDelta
            if (delta.all || delta.lightChanged) {
                this@EggActor.updateLight()
            }
        }
    }

    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject

    init {
        name = "egg"
        autodispose = true
        // The hit square scales with screen density, e.g. density 2 gives 2 * 160 * 0.3 = 96 px,
        // truncated by toInt.
        val sideSize = (DeviceInfo.density * 160 * 0.3f).toInt()
        autoSizeAndHitArea(sideSize, sideSize)
        egg.foundSignal.add(onEggChange)

        colorLayer = container.getChildByName("colorLayer")
        colorLayer.setColorLight(egg.order)

        spots = container.getChildByName("spots")
        // The spots layer is shown or hidden by egg.visible, and its light color follows
        // egg.progress, while the color layer follows egg.order.
        spots.isVisible = egg.visible
        spots.setColorLight(egg.progress)

        outline = container.getChildByName("outline")
        outline.isVisible = false

        val context = landscapeView.getContext()
        // Uses the same visibility rule as onEggChange so the initial state matches later updates.
        isVisible = !egg.isFound && context.isSunEnabled
        tapListener.attach(this, handleTap)
        isInteractive = true
        context.onChange.add(onLandscapeContextChange)
    }

    private fun makeTapSound() {
        // With no moment subscription in the context, no sound is played.
        val sound = landscapeView.getContext().momentSubscription ?: return
        // Pan maps screen x to -1..1: x 0 gives -1, the middle of the view gives 0 and the right
        // edge gives 1.
        sound.startSound("yolib/bike_bell-01", 0.2f, screenX / landscapeView.width * 2 - 1, 0)
    }

    private fun updateLight() {
        val fs = requestColorTransform()
        landscapeView.getContext().applyColorTransform(fs, distance)
        applyColorTransform()
    }

    /**
     * Applies the current light as soon as the actor is added, before any light-change event
     * arrives.
     */
    override fun doAdded() {
        super.doAdded()
        updateLight()
    }

    override fun doDispose() {
        // Removes each listener init attached, so the egg, tap handler and context no longer hold
        // callbacks into this actor.
        egg.foundSignal.remove(onEggChange)
        tapListener.detach()
        landscapeView.getContext().onChange.remove(onLandscapeContextChange)
        super.doDispose()
    }

    /**
     * Converts landscape vector coordinates into the given container's space: it scales them, maps
     * them from the land part's display object to global space and then into the container, e.g. x
     * 10 at scale 2 becomes 20 in land-part space before the transforms. checkNotNull throws if
     * the land part has no display object.
     */
    fun setLandscapeVectorCoordinates(container: DisplayObjectContainer, x: Float, y: Float) {
        val scale = landscapeVectorScale
        val point = Matrix2(x * scale, y * scale)
        checkNotNull(landscapeView.landPart.dob).localToGlobal(point, point)
        container.globalToLocal(point, point)
        worldX = point.x
        worldY = point.y
    }

    fun setOutlineVisible(visible: Boolean) {
        outline.isVisible = visible
    }
}
