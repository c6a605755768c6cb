/*
 * Places its first child, which must be a PlaneLayer or the cast throws, using the full width and
 * 80% of its own height.
 */
package sky.plane

import app.sky.SkyChildBase
import app.sky.SkyLayerBase

class PlaneBoundsLayer(sky: SkyLayerBase) : SkyChildBase(sky) {

    override fun doLayout() {
        val planeLayer = getChildAt(0) as PlaneLayer
        val top = height * .8f
        planeLayer.setBounds(0f, top, width, top)
    }
}
