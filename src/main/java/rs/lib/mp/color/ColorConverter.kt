/*
 * Converts between packed 0xRRGGBB ints and HSL or HSV colors. Hue is in degrees 0..360, and
 * saturation, lightness and value are in 0..1. toHsl and rgbToHsv find hue the same way, from
 * whichever channel is largest. toRgb and hsvToRgb first wrap the hue into range and clamp the
 * other components, then rebuild rounded channels. Results go into the caller's out object, which
 * is also returned.
 */
package rs.lib.mp.color

/**
 * Conversions between 0xRRGGBB ints and HSL / HSV colors.
 */
object ColorConverter {
    /**
     * Fills out with the hue, saturation and lightness of the color and returns it; alpha is
     * taken from the color's top byte when there is one, else 1.
     */
    @JvmStatic
    fun toHsl(color: Int, out: HslColor): HslColor {
        val r = ((color shr 16) and 0xff) / 255f
        val g = ((color shr 8) and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2f
        var h = 0f
        var s = 0f
        val d = max - min
        if (d != 0f) {
            // For example, pure red has max 1 and min 0, so l is 0.5. That is not above 0.5, so s
            // = 1 / (1 + 0) = 1.
            s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
            // Channels are compared in order r, g, b, so when two channels tie for the maximum,
            // the earlier one decides the hue. For example, r=1, g=0, b=0.5 gives ((0 - 0.5) / 1 +
            // 6) * 60 = 330.
            h = when (max) {
                r -> (g - b) / d + (if (g < b) 6f else 0f)
                g -> (b - r) / d + 2f
                else -> (r - g) / d + 4f
            } * 60f
        }
        out.h = h
        out.s = s
        out.l = l
        val a = (color ushr 24) and 0xff
        // An alpha byte of 0 counts as opaque, because a plain 0xRRGGBB int has none. A truly
        // transparent color therefore reads as alpha 1.
        out.alpha = if (a == 0) 1f else a / 255f
        return out
    }

    @JvmStatic
    fun toHsl(color: Float, out: HslColor): HslColor = toHsl(color.toInt(), out)

    @JvmStatic
    fun fromRgb(color: Int, out: HslColor): HslColor = toHsl(color, out)

    /**
     * The 0xRRGGBB color of the HSL color (alpha is not included).
     */
    @JvmStatic
    fun toRgb(hsl: HslColor): Int {
        // Wraps negative or large hues into 0..1. For example, -30 gives (-30 + 360) % 360 / 360 ≈
        // 0.917.
        val h = ((hsl.h % 360f) + 360f) % 360f / 360f
        val s = hsl.s.coerceIn(0f, 1f)
        val l = hsl.l.coerceIn(0f, 1f)
        // With no saturation, the color is the gray of its lightness.
        if (s == 0f) {
            val v = Math.round(l * 255f)
            return (v shl 16) or (v shl 8) or v
        }
        val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
        val p = 2f * l - q
        // Red samples a third of the circle ahead and blue a third behind; hueToRgb wraps these
        // back into 0..1.
        val r = hueToRgb(p, q, h + 1f / 3f)
        val g = hueToRgb(p, q, h)
        val b = hueToRgb(p, q, h - 1f / 3f)
        return (Math.round(r * 255f) shl 16) or (Math.round(g * 255f) shl 8) or Math.round(b * 255f)
    }

    private fun hueToRgb(p: Float, q: Float, t0: Float): Float {
        var t = t0
        // One wrap is enough, because h is in [0, 1) and the offsets are ±1/3.
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        return when {
            t < 1f / 6f -> p + (q - p) * 6f * t
            t < 1f / 2f -> q
            t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
            else -> p
        }
    }

    @JvmStatic
    fun rgbToHsv(color: Int, out: HsvColor): HsvColor {
        val r = ((color shr 16) and 0xff) / 255f
        val g = ((color shr 8) and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val d = max - min
        var h = 0f
        if (d != 0f) {
            h = when (max) {
                r -> (g - b) / d + (if (g < b) 6f else 0f)
                g -> (b - r) / d + 2f
                else -> (r - g) / d + 4f
            } * 60f
        }
        out.h = h
        // Black has max 0, so s is set to 0 to avoid dividing by zero.
        out.s = if (max == 0f) 0f else d / max
        out.v = max
        return out
    }

    @JvmStatic
    fun hsvToRgb(hsv: HsvColor): Int {
        // Hue is mapped to 0..6 sectors. For example, 90 gives 1.5: sector i=1, f=0.5, so the
        // channels come out as (q, v, p).
        val h = ((hsv.h % 360f) + 360f) % 360f / 60f
        val s = hsv.s.coerceIn(0f, 1f)
        val v = hsv.v.coerceIn(0f, 1f)
        val i = Math.floor(h.toDouble()).toInt()
        val f = h - i
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        val (r, g, b) = when (i % 6) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        return (Math.round(r * 255f) shl 16) or (Math.round(g * 255f) shl 8) or Math.round(b * 255f)
    }
}
