package app.sky2

import gradient.GradientPoint
import gradient.getLinearAlphaColor
import app.landscape4.LandscapeDelta
import app.config2.Log2
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

/**
 * Alpha gradient of the sky mist cover, built from the fog colors.
 */
class SkyMistCover(private val skyModel: SkyModel) {

    private val alphaGradient: ArrayList<GradientPoint>

    // Tmp variable for getting temporary color from here.
    private val tmpColor = ColorAlpha()

    // flag, set true if the gradient array is actual
    private var initialized = false

    private val listener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            // Assumes every onChange event carries a LandscapeDelta; anything else throws a cast
            // error.
            val delta = (event as DeltaEvent).value as LandscapeDelta

            if (delta.all || delta.airChanged) {
                invalidate()
            }
        }
    }

    fun unregister() {
        skyModel.landscapeContext.onChange.remove(listener)
    }

    /**
     * The mist colour at height y of the sky; without a mist gradient, a colour with alpha 0 (no
     * mist). The result is written into fallback when given.
     */
    fun colorAt(y: Float, fallback: ColorAlpha?): ColorAlpha {
        val found = findColorForRatio(y, fallback)
        if (found != null) return found
        val result = fallback ?: ColorAlpha()
        result.color = 0
        result.alpha = 0f
        return result
    }

    fun getColorAt(y: Float, fallback: ColorAlpha?): ColorAlpha = colorAt(y, fallback)

    fun getColorForRatio(ratio: Float, fallback: ColorAlpha?): ColorAlpha {
        // Throws when findColorForRatio returns null, i.e. when no alpha gradient exists.
        return findColorForRatio(ratio, fallback) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Clamps `ratio` to the sky height and returns the alpha color for it,
     * or `null` if there is no alpha gradient.
     */
    fun findColorForRatio(ratio: Float, fallback: ColorAlpha?): ColorAlpha? {
        var ratio = ratio
        val skyHeight = skyModel.getHeight()
        if (ratio < 0) {
            ratio = 0f
        } else if (ratio > skyHeight) {
            ratio = skyHeight.toFloat()
        }
        // Maps the clamped ratio onto the gradient's 0..255 range, e.g. ratio 50 with sky height
        // 200 gives 63.75.
        val alpha = ratio / skyHeight * 255
        return getAlphaColorForRatio(alpha, fallback)
    }

    /**
     * Returns `ColorAlpha` for the given `ratio` on the alpha gradient,
     * or `null` if there is no alpha gradient.
     */
    private fun getAlphaColorForRatio(ratio: Float, fallback: ColorAlpha?): ColorAlpha? {
        val colorGradient = getAlphaGradient() ?: return null
        var result = getLinearAlphaColor(colorGradient, ratio, fallback)
        if (result == null) {
            Log2.info("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + colorGradient)
            // Falls back to fully transparent white so callers always get a color while a gradient
            // exists.
            result = ColorAlpha(0xFFFFFF, 0f)
        }
        return result
    }



    /**
     * Returns array of gradient points for the mist cover, filled from the fog colors.
     * If the gradient is not enabled returns `null`.
     */
    fun getAlphaGradient(): ArrayList<GradientPoint>? {
        if (!isEnabled()) return null
        // Rebuilt lazily from the fog after invalidate, so fog changes apply on the next lookup,
        // not immediately.
        if (!initialized) {
            initialized = true
            val gradientArray = alphaGradient
            val fog = skyModel.landscapeContext.fog
            // Fog color at 2000 becomes the stop at ratio 0, and the color at 7000 the stop at
            // 255; tmpColor is reused for both reads.
            fog.getFogColor(2000f, tmpColor)
            val dp = gradientArray[0]
            dp.color = tmpColor.color
            dp.ratio = 0f
            dp.alpha = tmpColor.alpha
            fog.getFogColor(7000f, tmpColor)
            val dp1 = gradientArray[1]
            dp1.color = tmpColor.color
            dp1.ratio = 255f
            dp1.alpha = tmpColor.alpha
        }
        return alphaGradient
    }

    private fun isEnabled(): Boolean {
        return true
    }


    fun invalidate() {
        initialized = false
        // Also invalidates the sky model so it redraws with the rebuilt gradient.
        skyModel.invalidate()
    }

    init {
        // Subscribes at construction; unregister must be called to remove the listener from the
        // landscape context.
        skyModel.landscapeContext.onChange.add(listener)
        val array = ArrayList<GradientPoint>()
        // Exactly two points are created here; getAlphaGradient overwrites indices 0 and 1 in
        // place.
        array.add(GradientPoint(0xFFFFFF, 0f, 0f))
        array.add(GradientPoint(0xFFFFFF, 255f, 0f))
        alphaGradient = array
    }
}
