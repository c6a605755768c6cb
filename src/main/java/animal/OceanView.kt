package animal

import kotlin.math.cos
import kotlin.math.sin
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class OceanView : LandscapeView {
    constructor(landscape: Landscape) : super(landscape)

    // Samples 8 points on a circle around the shiner; the result drops by 1/8 for each point past the horizon level.
    override fun doFindShinerOcclusion(stageX: Float, stageY: Float, radius: Float): Float {
        val horizonLevel = globalHorizonLevel
        val count = 8
        val eachAngle = 1f / count * Math.PI.toFloat() * 2
        var aboveCount = 0f
        for (i in 0 until count) {
            val angle = (i * eachAngle).toDouble()
            tempPoint.x = stageX + sin(angle).toFloat() * radius
            tempPoint.y = stageY + cos(angle).toFloat() * radius
            // Stage y grows downward, so a larger y is below the horizon and that sample counts as
            // hidden.
            if (tempPoint.y > horizonLevel) aboveCount++
        }
        return 1f - aboveCount / count
    }
}
