package yo.lib.mp.gl.landscape.core

/**
 * The land of a landscape view: the container the landscape content goes into. The view
 * scales and pans its display object; the sky stays behind it.
 */
class LandPart : LandscapePart("land") {
    init {
        name = "land"
    }
}

