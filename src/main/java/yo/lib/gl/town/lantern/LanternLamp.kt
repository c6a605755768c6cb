/*
 * Controls one swinging lamp of a lantern. It makes the lamp sway through WindSway and places a
 * ground light mask under the lantern body. On each update it chooses what shows at the lamp's
 * spot: a heart lantern when the day has forecast flag 2, an egg actor when an egg is set and
 * light and sun are enabled, or otherwise the lamp itself. The host Lantern builds it in doAttach
 * and calls update with its two color transforms. It calls dispose on detach, which resets
 * rotation, stops the sway and removes the mask.
 */
package yo.lib.gl.town.lantern

import app.egg.Egg
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import app.physics.WindSway
import yo.lib.gl.effects.eggHunt.EggActor
import kotlin.math.PI

class LanternLamp (private val myHost: Lantern, var mc: DisplayObjectContainer, private val myGroundSpotXShift: Float) {
    var stick: WindSway
    var egg: Egg? = null
    private var eggActor: EggActor? = null
    private var heartMc: DisplayObject? = null
    public var groundLightMask: DisplayObject? = null
    private val tempPoint = Matrix2()

    init {
        stick = WindSway(mc)
        // The speed is 8 times a random factor in [0.7, 1.0), so from 5.6 up to just under 8, and
        // lamps get different speeds.
        stick.setSpeed((0.7f + 0.3f * Math.random()).toFloat() * 8)
        stick.setDamping(0.98f)

        attachGroundLight()
    }


    private fun attachGroundLight() {
        val c = checkNotNull(myHost.buildDobForKey("LanternGroundLightMask"))
        c.alpha = 0.3f
        c.name = "ground_light_mask_" + mc.name
        val parent = checkNotNull(mc.parent)
        val body = checkNotNull(parent.getChildByNameOrNull("body"))
        // The mask's x is body.x plus half the measured a plus the shift. For example, body.x 10,
        // a 40 and shift -60 give x = -30. Its y takes b directly.
        DisplayObjectUtils.measureBounds(body, tempPoint)
        c.x = body.x + tempPoint.a / 2 + myGroundSpotXShift
        c.y = tempPoint.b
        // Index 0 puts the mask behind every other child of the lantern container.
        parent.addChildAt(c, 0)
        groundLightMask = c
    }

    private fun detachGroundLight() {
        val m = groundLightMask
        if (m != null) {
            val p = m.parent
            p?.removeChild(m)
        }
    }

    fun dispose() {
        // Sway rotates the displayed object, so rotation is zeroed before the stick is disposed.
        mc.rotation = 0f
        stick.dispose()
        detachGroundLight()
    }

    fun update(offTransform: FloatArray, onTransform: FloatArray) {
        val light = myHost.context.momentDay.hasForecastFlag(2)
        val egg = egg
        // An egg needs both light and sun enabled; either one, or forecast flag 2, hides the plain
        // lamp.
        var showEgg = myHost.context.light.isEnabled() && myHost.context.isSunEnabled && egg != null
        // This local starts as the lamp and becomes the heart when one is shown, so the stick
        // sways whatever is visible. this.mc always stays the lamp.
        var mc: DisplayObject = mc
        mc.visible = !light && !showEgg
        if (light) {
            if (heartMc == null) {
                val c = checkNotNull(myHost.buildDobForKey("HeartLantern"))
                mc.parent?.addChild(c)
                heartMc = c
            }
            if (heartMc != null) {
                heartMc!!.x = mc.x
                heartMc!!.y = mc.y
                mc = heartMc!!
            }
        }
        // Here mc is still the lamp, so the heart is removed from the lamp's parent, where it was
        // added.
        if (heartMc != null && !light) {
            if (heartMc!!.parent != null) {
                mc.parent?.removeChild(heartMc!!)
            }
            heartMc = null
        }
        if (showEgg) {
            checkNotNull(egg)
            // The actor is built once and wrapped in its own holder. The holder is what gets
            // positioned, 2 * vectorScale below the lamp, and later removed.
            if (eggActor == null) {
                eggActor = EggActor(egg, myHost.view)
                val actorHolder = DisplayObjectContainer()
                actorHolder.addChild(eggActor!!)
                this.mc.parent?.addChild(actorHolder)
                eggActor!!.scale = myHost.vectorScale * 0.65f
                eggActor!!.rotation = PI.toFloat()
                eggActor!!.distance = myHost.distance
            }
            eggActor!!.parent!!.x = this.mc.x
            eggActor!!.parent!!.y = this.mc.y + 2 * myHost.vectorScale
        } else {
            if (eggActor != null) {
                this.mc.parent?.removeChild(eggActor!!.parent!!)
                eggActor = null
            }
        }
        stick.setDisplayObject(mc)
        val lightOn = myHost.context.skyColorModel.isLightOn()
        // Parts are read from the lamp, never the heart. body, light_on and light_off must exist
        // or update throws, while glow is optional.
        var body = this.mc.getChildByNameOrNull("body")
        val glow = this.mc.getChildByNameOrNull("glow")
        val lightOnMc = checkNotNull(this.mc.getChildByNameOrNull("light_on"))
        val lightOffMc = checkNotNull(this.mc.getChildByNameOrNull("light_off"))
        checkNotNull(body)
        lightOnMc.visible = lightOn
        lightOffMc.visible = !lightOn

        body.colorTransform = offTransform

        glow?.visible = lightOn
        if (lightOn) {
            lightOnMc.colorTransform = onTransform
            glow?.colorTransform = onTransform
        } else {
            lightOffMc.colorTransform = offTransform
        }

        // The ground light shows only when lights are on and no heart replaces the lamp.
        groundLightMask?.visible = lightOn && !light
    }

}
