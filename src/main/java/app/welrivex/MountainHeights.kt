package app.welrivex

/**
 * Distances (parallax, in landscape units) of the mountain ranges behind the station, nearest
 * first; the n-th range is the sprite "mountain<n>".
 */
object MountainHeights {
    private val HEIGHTS = floatArrayOf(2500f, 4000f, 6500f)

    @JvmStatic
    fun heights(): FloatArray = HEIGHTS.copyOf()
}
