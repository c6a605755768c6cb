/*
 * Spins a landscape wheel with the wind and keeps its colors in step with the scene. update turns
 * wind speed into a signed spin rate, and tickListener, added on attach and removed on detach,
 * adds rate times elapsed seconds to the wheel's rotation on each sun tick. updateLight tints the
 * body, or the whole wheel when it has no body child, for the part's distance, and shows the light
 * child only when the sky's light is on.
 */
package app.welrivex

import app.gradient.ColorTransforms
import app.landscape4.LandscapeDelta
import kotlin.math.PI
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.mp.gl.landscape.core.LandscapePart

class WheelPart(path: String, distance: Float) : LandscapePart(path) {

    private var angle = 0f // radians per second
    private lateinit var wheel: DisplayObject
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private val tint = ColorUtils.createColorTransform()
    private val tickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val wheelRotation = this@WheelPart.angle * (this@WheelPart.context.sun.deltaMs / 1000)
            this@WheelPart.wheel.rotation = this@WheelPart.wheel.rotation + wheelRotation
        }
    }

    init {
        this.distance = distance
        this.add(StaticObjectPart("base", distance))
    }

    override fun doAttach() {
        context.sun.onTick.add(tickListener)
        // Throws if the container has no child named "wheel".
        this.wheel = container.getChildByNameOrNull("wheel")!!
        if (this.wheel is DisplayObjectContainer) {
            body = (wheel as DisplayObjectContainer).getChildByNameOrNull("body")
            light = (wheel as DisplayObjectContainer).getChildByNameOrNull("light")
        }
        update()
    }

    override fun doDetach() {
        context.sun.onTick.remove(tickListener)
    }

    /**
     * A full or weather change also recomputes the spin rate; a light-only change just recolors.
     */
    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.all || delta.weatherChanged) {
            update()
        } else if (delta.lightChanged) {
            updateLight()
        }
    }

    fun update() {
        val wind = context.getWindSpeed()
        // degrees to radians
        val speed = (wind * wind * PI / 180.0).toFloat()
        this.angle = speed
        if (wind < 0.0f) this.angle = -speed
        updateLight()
    }

    fun updateLight() {
        context.applyColorTransform(tint, distance)
        ColorTransforms.applyTransform(if (body != null) body!! else this.wheel, tint)
        light?.let { light ->
            light.visible = context.skyColorModel.isLightOn()
            if (light.visible) {
                val f = light.requestColorTransform()
                context.applyColorTransform(f, distance, "light")
                light.applyColorTransform()
            }
        }
    }
}
