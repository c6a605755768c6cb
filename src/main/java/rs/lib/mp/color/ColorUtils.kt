package rs.lib.mp.color

/**
 * Color maths for 0xRRGGBB / 0xAARRGGBB ints and for color transforms.
 *
 * A color transform is a FloatArray of 8: multipliers r, g, b, a, then offsets r, g, b, a, all
 * in 0..1 units. A channel c (0..1) becomes c * multiplier + offset.
 */
object ColorUtils {
    @JvmField
    val instance: ColorUtils = this

    private fun r(c: Int): Float = ((c ushr 16) and 0xff) / 255f
    private fun g(c: Int): Float = ((c ushr 8) and 0xff) / 255f
    private fun b(c: Int): Float = (c and 0xff) / 255f
    private fun a(c: Int): Float = ((c ushr 24) and 0xff) / 255f

    private fun channel(v: Float): Int {
        val i = Math.round(v * 255f)
        return if (i < 0) 0 else if (i > 255) 255 else i
    }

    private fun rgb(r: Float, g: Float, b: Float): Int = (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

    //---------------------------------------------------------------------------------------------
    // Creating and copying transforms
    //---------------------------------------------------------------------------------------------

    /**
     * A new identity transform: multipliers 1, offsets 0.
     */
    @JvmStatic
    fun identity(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun identity(ct: FloatArray): FloatArray {
        ct[0] = 1f; ct[1] = 1f; ct[2] = 1f; ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun createColorTransform(): FloatArray = identity()

    @JvmStatic
    fun createTransform(): FloatArray = identity()

    @JvmStatic
    fun createIdentity(): FloatArray = identity()

    @JvmStatic
    fun identityTransform(): FloatArray = identity()

    @JvmStatic
    fun create(): FloatArray = identity()

    @JvmStatic
    fun createCtVector(): FloatArray = identity()

    @JvmStatic
    fun createCompositeColorTransform(): FloatArray = identity()

    @JvmStatic
    fun createColorArray(): FloatArray = identity()

    @JvmStatic
    fun createDefaultColorTransform(): FloatArray = identity()

    /**
     * Copies the 8 values of src into dst.
     */
    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray): FloatArray {
        System.arraycopy(src, 0, dst, 0, 8)
        return dst
    }

    @JvmStatic
    fun copyColorTransform(src: FloatArray, dst: FloatArray): FloatArray = copy(src, dst)

    //---------------------------------------------------------------------------------------------
    // Combining transforms
    //---------------------------------------------------------------------------------------------

    /**
     * out = a followed by b: c -> (c * a.m + a.o) * b.m + b.o. out may be a or b. Null a or b
     * count as identity.
     */
    @JvmStatic
    @JvmOverloads
    fun multiply(a: FloatArray?, b: FloatArray?, out: FloatArray? = a): FloatArray {
        val result = out ?: identity()
        if (a == null && b == null) return identity(result)
        if (a == null) return copy(b!!, result)
        if (b == null) return copy(a, result)
        val m0 = a[0] * b[0]
        val m1 = a[1] * b[1]
        val m2 = a[2] * b[2]
        val m3 = a[3] * b[3]
        val o0 = a[4] * b[0] + b[4]
        val o1 = a[5] * b[1] + b[5]
        val o2 = a[6] * b[2] + b[6]
        val o3 = a[7] * b[3] + b[7]
        result[0] = m0; result[1] = m1; result[2] = m2; result[3] = m3
        result[4] = o0; result[5] = o1; result[6] = o2; result[7] = o3
        return result
    }

    @JvmStatic
    @JvmOverloads
    fun combine(a: FloatArray?, b: FloatArray?, out: FloatArray? = a): FloatArray = multiply(a, b, out)

    @JvmStatic
    fun concat(a: FloatArray?, b: FloatArray?, out: FloatArray?): FloatArray = multiply(a, b, out)

    @JvmStatic
    fun mix(a: FloatArray?, b: FloatArray?, out: FloatArray?): FloatArray = multiply(a, b, out)

    /**
     * Lights ct: ct is followed by the light transform, in place.
     */
    @JvmStatic
    fun applyLight(ct: FloatArray, light: FloatArray): FloatArray = multiply(ct, light, ct)

    //---------------------------------------------------------------------------------------------
    // Filling transforms
    //---------------------------------------------------------------------------------------------

    /**
     * Multipliers r, g, b become the color (a tint of a white texture); offsets are cleared,
     * alpha kept.
     */
    @JvmStatic
    fun setColor(ct: FloatArray, color: Int): FloatArray {
        ct[0] = r(color)
        ct[1] = g(color)
        ct[2] = b(color)
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        return ct
    }

    @JvmStatic
    fun colorize(ct: FloatArray, color: Int): FloatArray = setColor(ct, color)

    @JvmStatic
    fun setRgb(ct: FloatArray, color: Int): FloatArray = setColor(ct, color)

    /**
     * Moves the colors toward the given color by amount (0 keeps them, 1 paints them in the
     * color); alpha kept.
     */
    @JvmStatic
    @JvmOverloads
    fun setTint(ct: FloatArray, color: Int, amount: Float = 1f): FloatArray {
        val keep = 1f - amount
        ct[0] = keep
        ct[1] = keep
        ct[2] = keep
        ct[4] = r(color) * amount
        ct[5] = g(color) * amount
        ct[6] = b(color) * amount
        return ct
    }

    @JvmStatic
    @JvmOverloads
    fun tint(ct: FloatArray, color: Int, amount: Float = 1f): FloatArray = setTint(ct, color, amount)

    /**
     * The color after the transform ct.
     */
    @JvmStatic
    fun tint(color: Int, ct: FloatArray?): Int {
        if (ct == null) return color
        return rgb(r(color) * ct[0] + ct[4], g(color) * ct[1] + ct[5], b(color) * ct[2] + ct[6])
    }

    /**
     * Adds a tint on top of ct: the result moves toward the color by amount.
     */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, amount: Float): FloatArray {
        val keep = 1f - amount
        ct[0] *= keep
        ct[1] *= keep
        ct[2] *= keep
        ct[4] = ct[4] * keep + r(color) * amount
        ct[5] = ct[5] * keep + g(color) * amount
        ct[6] = ct[6] * keep + b(color) * amount
        return ct
    }

    /**
     * Multipliers from color, offsets from the 0xAARRGGBB add color scaled by its alpha.
     */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, addColor: Int): FloatArray {
        val addAlpha = a(addColor)
        ct[0] = r(color)
        ct[1] = g(color)
        ct[2] = b(color)
        ct[4] = r(addColor) * addAlpha
        ct[5] = g(addColor) * addAlpha
        ct[6] = b(addColor) * addAlpha
        return ct
    }

    /**
     * Multipliers from color with alpha 1, offsets cleared.
     */
    @JvmStatic
    fun applyTransform(ct: FloatArray, color: Int): FloatArray {
        setColor(ct, color)
        ct[3] = 1f
        ct[7] = 0f
        return ct
    }

    /**
     * Multipliers from color with the given alpha; offsets from the 0xAARRGGBB add color scaled by
     * its alpha.
     */
    @JvmStatic
    fun applyTransform(ct: FloatArray, color: Int, addColor: Int, alpha: Float): FloatArray {
        applyTint(ct, color, addColor)
        ct[3] = alpha
        ct[7] = 0f
        return ct
    }

    /**
     * Multipliers from color; offsets from extraColor scaled by extraAmount; alpha 1.
     */
    @JvmStatic
    fun fillTransform(ct: FloatArray, color: Int, extraColor: Int, extraAmount: Float): FloatArray {
        ct[0] = r(color)
        ct[1] = g(color)
        ct[2] = b(color)
        ct[3] = 1f
        ct[4] = r(extraColor) * extraAmount
        ct[5] = g(extraColor) * extraAmount
        ct[6] = b(extraColor) * extraAmount
        ct[7] = 0f
        return ct
    }

    /**
     * Paints everything in color: multipliers r, g, b 0, offsets the color, alpha multiplier
     * alpha.
     */
    @JvmStatic
    fun fillColorTransform(ct: FloatArray, color: Int, alpha: Float): FloatArray {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = alpha
        ct[4] = r(color)
        ct[5] = g(color)
        ct[6] = b(color)
        ct[7] = 0f
        return ct
    }

    /**
     * Multipliers from color, offsets from the 0xRRGGBB add color; alpha 1.
     */
    @JvmStatic
    fun fillColor(ct: FloatArray, color: Int, addColor: Int): FloatArray {
        ct[0] = r(color)
        ct[1] = g(color)
        ct[2] = b(color)
        ct[3] = 1f
        ct[4] = r(addColor)
        ct[5] = g(addColor)
        ct[6] = b(addColor)
        ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun setTransformColor(ct: FloatArray, color: Int, addColor: Int): FloatArray = fillColor(ct, color, addColor)

    @JvmStatic
    fun setAlpha(ct: FloatArray, alpha: Float): FloatArray {
        ct[3] = alpha
        return ct
    }

    /**
     * Copies ct into out with the alpha multiplier scaled by alpha; with premultiplied also the
     * colors.
     */
    @JvmStatic
    fun applyAlpha(ct: FloatArray, alpha: Float, premultiplied: Boolean, out: FloatArray): FloatArray {
        copy(ct, out)
        out[3] *= alpha
        out[7] *= alpha
        if (premultiplied) {
            for (i in 0..2) {
                out[i] *= alpha
                out[i + 4] *= alpha
            }
        }
        return out
    }

    /**
     * Writes the color's r, g, b (0..1) into out[0..2].
     */
    @JvmStatic
    fun colorToRgb(out: FloatArray, color: Int): FloatArray {
        out[0] = r(color)
        out[1] = g(color)
        out[2] = b(color)
        return out
    }

    //---------------------------------------------------------------------------------------------
    // Int colors
    //---------------------------------------------------------------------------------------------

    /**
     * The 0xRRGGBB color with an alpha byte, 0xAARRGGBB.
     */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int = (channel(alpha) shl 24) or (color and 0xffffff)

    @JvmStatic
    @JvmOverloads
    fun withAlpha(color: Int, alpha: Float = 1f): Int = applyAlpha(color, alpha)

    /**
     * c1 + (c2 - c1) * t per channel, alpha included.
     */
    @JvmStatic
    fun interpolate(c1: Int, c2: Int, t: Float): Int {
        val a = a(c1) + (a(c2) - a(c1)) * t
        val r = r(c1) + (r(c2) - r(c1)) * t
        val g = g(c1) + (g(c2) - g(c1)) * t
        val b = b(c1) + (b(c2) - b(c1)) * t
        return (channel(a) shl 24) or rgb(r, g, b)
    }

    @JvmStatic
    fun mix(c1: Int, c2: Int, t: Float): Int = interpolate(c1, c2, t)

    /**
     * c1 covered by the 0xAARRGGBB color c2 at c2's alpha.
     */
    @JvmStatic
    fun mixColors(c1: Int, c2: Int): Int = blend(c1, a(c2), c2)

    /**
     * color moved toward over by alpha; the result keeps color's alpha byte.
     */
    @JvmStatic
    fun blend(color: Int, alpha: Float, over: Int): Int {
        val r = r(color) + (r(over) - r(color)) * alpha
        val g = g(color) + (g(over) - g(color)) * alpha
        val b = b(color) + (b(over) - b(color)) * alpha
        return (color and 0xff000000.toInt()) or rgb(r, g, b)
    }

    /**
     * over drawn at alpha on top of base, 0xRRGGBB.
     */
    @JvmStatic
    fun composite(over: Int, alpha: Float, base: Int): Int = blend(base, alpha, over) and 0xffffff

    /**
     * Channel-wise product of two 0xRRGGBB colors.
     */
    @JvmStatic
    fun multiplyAlpha(c1: Int, c2: Int): Int = rgb(r(c1) * r(c2), g(c1) * g(c2), b(c1) * b(c2))

    /**
     * Moves the color toward white by amount.
     */
    @JvmStatic
    fun lighten(color: Int, amount: Float): Int =
        (color and 0xff000000.toInt()) or rgb(
            r(color) + (1f - r(color)) * amount,
            g(color) + (1f - g(color)) * amount,
            b(color) + (1f - b(color)) * amount
        )

    /**
     * Multiplies the channels by 1 + amount, clamped.
     */
    @JvmStatic
    fun brighten(color: Int, amount: Float): Int {
        val k = 1f + amount
        return (color and 0xff000000.toInt()) or rgb(r(color) * k, g(color) * k, b(color) * k)
    }
}
