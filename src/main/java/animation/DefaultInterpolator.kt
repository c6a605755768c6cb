package animation

import kotlin.math.PI
import kotlin.math.cos

/**
 * Starts and ends slowly, fastest in the middle: (cos((t + 1) * PI) / 2) + 0.5.
 */
class DefaultInterpolator : Interpolator2 {
    override fun getInterpolation(input: Float): Float = (cos((input + 1) * PI) / 2.0 + 0.5).toFloat()
}
