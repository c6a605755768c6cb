/*
 * Adds one mountain prop for each value from MountainHeights.heights(), named mountain1, mountain2
 * and so on. Each prop gets snow in winter and uses its value as both distance and parallax
 * distance.
 */
package app.welrivex

import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.mp.gl.landscape.core.LandscapePart

class StreetDecorPart() : LandscapePart() {
    init {
        var mountainIndex = 0
        for(f in MountainHeights.heights()) {
            mountainIndex++
            val i = StaticObjectPart("mountain" + mountainIndex, f)
            i.snowInWinter = true
            i.parallaxDistance = f / 1.0f
            add(i)
        }
    }
}
