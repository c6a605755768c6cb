package rs.lib.mp.gl.effect

import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.abs
import kotlin.math.min

/**
 * A flag on a pole: the flag texture, spread by the wind. In calm air it hangs and looks
 * narrower; from 6 m/s it is fully spread.
 */
class Flag(texture: Texture) : TextureQuad(TextureRegion(texture)) {
    private var baseWidth = Float.NaN
    private var baseHeight = Float.NaN

    var windSpeed = 0f
        private set

    override fun setSize(width: Float, height: Float) {
        baseWidth = width
        baseHeight = height
        applyShape()
    }

    fun setWindSpeed(speed: Float) {
        if (windSpeed == speed) return
        windSpeed = speed
        applyShape()
    }

    private fun applyShape() {
        if (baseWidth.isNaN() || baseHeight.isNaN()) return
        super.setSize(baseWidth * spreadForWind(windSpeed), baseHeight)
    }

    companion object {
        private const val FULL_SPREAD_WIND_SPEED = 6f
        private const val CALM_SPREAD = 0.35f

        /**
         * Part of the flag width that shows at the given wind speed (m/s), 0.35..1.
         */
        fun spreadForWind(speed: Float): Float {
            if (speed.isNaN()) return 1f
            return CALM_SPREAD + (1 - CALM_SPREAD) * min(1f, abs(speed) / FULL_SPREAD_WIND_SPEED)
        }
    }
}
