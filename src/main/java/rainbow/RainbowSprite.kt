/*
 * Base class for rainbow arc sprites. Changing radius, width, fadeAngle or the start and end
 * angles calls updateLayout, which subclasses implement to rebuild the arc from these values and
 * the texture. Every setter skips a value that has not changed, so a relayout happens only on a
 * real change.
 */
package rainbow

import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Texture
import kotlin.math.PI

abstract class RainbowSprite(protected val texture: Texture) : GlSpriteBase() {
    /**
     * In radians.
     */
    protected var startAngle: Float = -PI.toFloat()
    protected var endAngle: Float = 0f
    /**
     * PI/18 is 10 degrees.
     */
    protected var angleStep = PI.toFloat() / 18
    /**
     * In radians; the arc fades in over this angle at both ends, 0 leaves it opaque.
     */
    var fadeAngle: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * Radius
     */
    var radius = 300f
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }
    var width = 150f
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    protected fun refresh() {
        updateLayout()
    }

    /**
     * Runs after every real change to radius, width, fadeAngle or the angles.
     */
    abstract fun updateLayout()

    /**
     * In radians
     */
    fun setAngles(startAngle: Float, endAngle: Float) {
        // Both angles are stored before one refresh, so changing the pair costs a single relayout.
        if (this.startAngle == startAngle && this.endAngle == endAngle) return
        this.startAngle = startAngle
        this.endAngle = endAngle
        refresh()
    }

}
