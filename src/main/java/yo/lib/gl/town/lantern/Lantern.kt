/*
 * Drives one lantern part of a landscape. On attach it finds the "leftLamp", "rightLamp" and
 * "body" children of its container, wraps each lamp in a LanternLamp, and applies the current wind
 * and colors. Colors are recomputed on full, day or light context changes. Sway comes from the
 * parent Lanterns' force, pushed in through onWindSpeedChange. The lamps are lateinit, so calling
 * update or updateSticksForce before doAttach would throw.
 */
package yo.lib.gl.town.lantern

import app.egg.Egg
import app.landscape4.LandscapeDelta
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lantern(distance: Float, path: String) : LandscapePart(path) {
    /**
     * Egg that can be hidden in the lantern
     */
    @JvmField
    var egg: Egg? = null
    private var myBody: Sprite? = null
    private lateinit var myLeftLamp: LanternLamp
    private lateinit var myRightLamp: LanternLamp
    private val ct = ColorUtils.createColorTransform()
    private val airCt = ColorUtils.createColorTransform()

    init {
        this.distance = distance
    }


    /**
     * Fills ct with the context transform for this distance and airCt with its "light" variant. It
     * tints the body with ct and hands both to each lamp, which uses ct for unlit parts and airCt
     * for lit ones.
     */
    private fun update() {
        val c = checkNotNull(container)
        val body = c.getChildByNameOrNull("body") as DisplayObject
        context.applyColorTransform(
            ct,
            distance
        )
        context.applyColorTransform(
            airCt,
            distance,
            "light"
        )
        body.colorTransform = ct
        myLeftLamp.update(ct, airCt)
        myRightLamp.update(ct, airCt)
    }


    private fun updateSticksForce() {
        // The host force is negated, so a positive lanternWindForce offsets both sticks in the
        // negative direction.
        val f = -host.lanternWindForce
        myLeftLamp.stick.setOffset(f)
        myRightLamp.stick.setOffset(f)
    }

    override fun doAttach() {
        val c = checkNotNull(this.container)
        c.isInteractive = false
        // Ground-light shift mirrored per lamp: with vectorScale 2, f is 60, so the left lamp gets
        // -60 and the right gets 60.
        val f = 30 * vectorScale
        val leftLamp = c.getChildByNameOrNull("leftLamp") as DisplayObjectContainer
        val rightLamp = c.getChildByNameOrNull("rightLamp") as DisplayObjectContainer
        myLeftLamp = LanternLamp(this, leftLamp, -f)
        myRightLamp = LanternLamp(this, rightLamp, f)
        myBody = c.getChildByNameOrNull("body") as Sprite
        myBody!!.isInteractive = false

        // Only the right lamp gets the egg, set before update so the first update can show it.
        myRightLamp.egg = egg
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        myLeftLamp.dispose()
        myRightLamp.dispose()
    }


    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.all || delta.dayChanged || delta.lightChanged) {
            update()
        }
    }

    /**
     * A cast that throws unless this part's parent is a Lanterns.
     */
    val host: Lanterns
        get() = this.parent as Lanterns

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
