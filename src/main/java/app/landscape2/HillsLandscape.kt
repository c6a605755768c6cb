/*
 * Adds one static hill per Thresholds.sizes entry, named hill1, hill2 and so on, each using that
 * entry as both distance and parallax distance and taking snow in winter.
 */
package app.landscape2

import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.mp.gl.landscape.core.LandscapePart

internal class HillsLandscape : LandscapePart("hills") {
    init {
        for (i in Thresholds.sizes.indices) {
            val distance = Thresholds.sizes[i]
            val hill = StaticObjectPart("hill" + (i + 1), distance)
            hill.parallaxDistance = distance
            hill.snowInWinter = true
            add(hill)
        }
    }
}
