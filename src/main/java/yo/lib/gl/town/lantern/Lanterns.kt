/*
 * Groups lanterns named "lantern1" through "lanternN" under one landscape part and gives them a
 * shared wind force. While attached it listens to the wind model. Each change recomputes
 * lanternWindForce and then tells every Lantern child to reapply it to its lamp sticks.
 */
package yo.lib.gl.town.lantern

import rs.lib.mp.pixi.DisplayObjectContainer
import wind.WindMath
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

class Lanterns(lanterns: Int, distance: Float, private val windModel: DynamicWindModel) : LandscapePart() {

    var lanternWindForce = 0f
        private set

    var nightLightMask: DisplayObjectContainer? = null

    init {
        this.distance = distance
        // Names start at 1, so 3 gives lantern1 to lantern3, and 0 adds none.
        for (i in 1..lanterns) {
            val name = "lantern" + i
            val lantern = Lantern(distance, name)
            add(lantern)
        }
    }

    private fun computeLanternWindForce(): Float {
        var speed = windModel.speed
        val speedMax = 8f
        // Speed is clamped to ±8 before scaling, so -12 becomes -8 and 5 stays 5.
        if (abs(speed) > speedMax) {
            speed = if (speed > 0) speedMax else -speedMax
        }
        return WindMath.scale(speed, 3f)
    }

    private fun onWindSpeedChange(e: Any?) {
        // The force is updated before children are notified, because each child reads
        // host.lanternWindForce.
        lanternWindForce = computeLanternWindForce()
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part is Lantern) {
                part.onWindSpeedChange()
            }
        }
    }

    override fun doAttach() {

        // Computed on attach so the force is current before the first change event.
        lanternWindForce = computeLanternWindForce()
        windModel.onChange.add(::onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.onChange.remove(::onWindSpeedChange)
    }

    fun getLanternAtIndex(i: Int): Lantern {
        // Throws if the child at i is not a Lantern or i is out of range.
        return children[i] as Lantern
    }
}
