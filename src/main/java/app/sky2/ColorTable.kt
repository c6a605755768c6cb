package app.sky2

/**
 * Colour stops along one axis (usually the sun elevation in degrees); a lookup mixes the two
 * neighbouring stops channel by channel. Below the first stop the first colour is given, above the
 * last stop the last one.
 */
class ColorTable(vararg stops: Pair<Float, Int>) {
    private val xs = FloatArray(stops.size) { stops[it].first }
    private val colors = IntArray(stops.size) { stops[it].second }

    init {
        require(stops.isNotEmpty()) { "no stops" }
        for (i in 1 until xs.size) require(xs[i - 1] < xs[i]) { "stops must ascend" }
    }

    operator fun get(x: Float): Int {
        if (x.isNaN() || x <= xs[0]) return colors[0]
        val last = xs.size - 1
        if (x >= xs[last]) return colors[last]
        var i = 1
        while (x > xs[i]) i++
        val t = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return mixRgb(colors[i - 1], colors[i], t)
    }

    companion object {
        /**
         * Mixes two 0xAARRGGBB colours, t=0 gives c1, t=1 gives c2.
         */
        @JvmStatic
        fun mixRgb(c1: Int, c2: Int, t: Float): Int {
            var result = 0
            var shift = 0
            while (shift <= 24) {
                val a = (c1 ushr shift) and 0xff
                val b = (c2 ushr shift) and 0xff
                val v = Math.round(a + (b - a) * t).coerceIn(0, 255)
                result = result or (v shl shift)
                shift += 8
            }
            return result
        }
    }
}

/**
 * Number stops along one axis, linear between stops and clamped at the ends.
 */
class FloatTable(vararg stops: Pair<Float, Float>) {
    private val xs = FloatArray(stops.size) { stops[it].first }
    private val ys = FloatArray(stops.size) { stops[it].second }

    init {
        require(stops.isNotEmpty()) { "no stops" }
        for (i in 1 until xs.size) require(xs[i - 1] < xs[i]) { "stops must ascend" }
    }

    operator fun get(x: Float): Float {
        if (x.isNaN() || x <= xs[0]) return ys[0]
        val last = xs.size - 1
        if (x >= xs[last]) return ys[last]
        var i = 1
        while (x > xs[i]) i++
        val t = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return ys[i - 1] + (ys[i] - ys[i - 1]) * t
    }
}

/**
 * Interpolator whose stop values are 0xRRGGBB colours; get() gives an Int colour.
 */
class ColorStopInterpolator(input: Array<rs.lib.mp.interpolator.InterpolationPoint>) :
    rs.lib.mp.interpolator.Interpolator2(input) {
    override fun doInterpolate(x: Float, from: Any, to: Any): Any {
        return ColorTable.mixRgb(from as Int, to as Int, x)
    }
}
