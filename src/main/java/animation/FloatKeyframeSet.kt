/*
 * Produces a float for an elapsed animation fraction by interpolating between float keyframes,
 * using the inherited keyframe list, count and optional evaluator. A set of exactly two keyframes
 * takes a fast path whose endpoints are read once and cached in the private fields. Larger sets
 * find the pair of keyframes around the fraction on each call. Fractions at or beyond 0 or 1
 * extrapolate from the first or last pair, and getValue returns the same float through
 * getFloatValue.
 */
package animation

class FloatKeyframeSet(
    vararg keyframes: Keyframe.FloatKeyframe?
) : KeyframeSet(*keyframes) {
    /**
     * Cleared on the first two-keyframe call, after which the cached fields are reused, so later
     * edits to the keyframes' floatValue are not seen by that path.
     */
    private var firstRun = true
    private var startValue = 0f
    private var endValue = 0f
    /**
     * endValue minus startValue, kept so the path without an evaluator needs one multiply and one
     * add.
     */
    private var deltaValue = 0f

    override fun getValue(fraction: Float) = getFloatValue(fraction)

    /**
     * @inheritDoc
     */
    fun getFloatValue(fraction: Float): Float {
        // Copied to a local so the compiler treats it as non-null after the null checks below.
        val evaluator = evaluator
        // Special-case optimization for the common case of only two keyframes
        if (numKeyframes == 2) {
            if (firstRun) {
                firstRun = false
                // These casts hold because the constructor only accepts FloatKeyframe entries.
                startValue = (keyframes[0] as Keyframe.FloatKeyframe).floatValue
                endValue = (keyframes[1] as Keyframe.FloatKeyframe).floatValue
                deltaValue = endValue - startValue
            }
            return if (evaluator == null) {
                // With start 2, end 6 and fraction 0.25, this gives 2 + 0.25 * 4 = 3.
                startValue + fraction * deltaValue
            } else {
                (evaluator.evaluate(fraction, startValue, endValue) as Number).toFloat()
            }
        }
        // Fractions at or below 0 extrapolate along the first segment: with keyframes (0, 0),
        // (0.5, 10), (1, 20), fraction -0.25 gives intervalFraction -0.5 and value -5.
        if (fraction <= 0f) {
            val prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
            val nextKeyframe = keyframes[1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.floatValue
            val nextValue = nextKeyframe.floatValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        } else if (fraction >= 1f) {
            // Fractions at or above 1 extrapolate along the last segment: with the same keyframes,
            // fraction 1.25 gives (1.25 - 0.5) / 0.5 = 1.5 and value 10 + 1.5 * 10 = 25.
            val prevKeyframe = keyframes[numKeyframes - 2] as Keyframe.FloatKeyframe
            val    nextKeyframe = keyframes[numKeyframes - 1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.floatValue
            val nextValue = nextKeyframe.floatValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (evaluator == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        }
        var prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
        for (i in 1 until numKeyframes) {
            val nextKeyframe = keyframes[i] as Keyframe.FloatKeyframe
            // Picks the first keyframe whose fraction exceeds the input, so keyframes must be in
            // ascending fraction order; fraction 0.75 above lands in segment 0.5 to 1 with
            // intervalFraction 0.5 and value 15.
            if (fraction < nextKeyframe.fraction) {
                val intervalFraction = (fraction - prevKeyframe.fraction) /
                    (nextKeyframe.fraction - prevKeyframe.fraction)
                val prevValue = prevKeyframe.floatValue
                val nextValue = nextKeyframe.floatValue

                return if (evaluator == null) {
                    prevValue + intervalFraction * (nextValue - prevValue)
                } else {
                    (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
                }
            }
            prevKeyframe = nextKeyframe
        }
        // shouldn't get here
        return (keyframes[numKeyframes - 1].value as Number).toFloat()
    }


}
