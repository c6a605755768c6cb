/*
 * Long counterpart of the float keyframe set: interpolation is computed in Float and truncated
 * back to Long. Two-keyframe sets cache their endpoints on first use, and larger sets search for
 * the surrounding segment on each call.
 */
package animation

class LongKeyframeSet(
    vararg keyframes: Keyframe.LongKeyframe?)
    : KeyframeSet(*keyframes) {

    private var startValue = 0L
    private var endValue = 0L
    private var deltaValue = 0L
    /**
     * Cleared on the first two-keyframe call, so later changes to the keyframes' longValue are
     * ignored by that path.
     */
    private var firstRun = true

    override fun getValue(fraction: Float): Any? {
        return getLongValue(fraction)
    }

    /**
     * @inheritDoc
     */
    fun getLongValue(fraction: Float): Long {
        // Local copy lets the null checks smart-cast the evaluator.
        val evaluator = evaluator
        // Special-case optimization for the common case of only two keyframes
        if (numKeyframes == 2) {
            if (firstRun) {
                firstRun = false
                startValue = (keyframes[0] as Keyframe.LongKeyframe).longValue
                endValue = (keyframes[1] as Keyframe.LongKeyframe).longValue
                deltaValue = endValue - startValue
            }
            return if (evaluator == null) {
                // fraction * deltaValue is a Float truncated toward zero: start 0, end 10,
                // fraction 0.25 gives 2.5, then 2.
                startValue + (fraction * deltaValue).toLong()
            } else {
                (evaluator.evaluate(fraction, startValue, endValue) as Number).toLong()
            }
        }
        if (fraction <= 0f) {
            val prevKeyframe  = keyframes[0] as Keyframe.LongKeyframe
            val nextKeyframe  = keyframes[1] as Keyframe.LongKeyframe
            // The value getter returns longValue boxed, so this cast holds.
            val prevValue     = prevKeyframe.value as Long
            val nextValue     = nextKeyframe.value as Long
            val prevFraction  = prevKeyframe.fraction
            val nextFraction  = nextKeyframe.fraction
            // With keyframes (0, 0), (0.5, 100), (1, 300), fraction -0.1 gives intervalFraction
            // -0.2 and result -20.
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)

            return if (evaluator == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        } else if (fraction >= 1f) {
            val  prevKeyframe = keyframes[numKeyframes - 2] as Keyframe.LongKeyframe
            val nextKeyframe  = keyframes[numKeyframes - 1] as Keyframe.LongKeyframe
            val prevValue     = prevKeyframe.value as Long
            val nextValue     = nextKeyframe.value as Long
            val prevFraction  = prevKeyframe.fraction
            val nextFraction  = nextKeyframe.fraction
            // With the same keyframes, fraction 1.2 gives intervalFraction 1.4 and result 100 +
            // 280 = 380.
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)

            return if (evaluator == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        }

        var prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
        for (i in 1 until numKeyframes) {
            val nextKeyframe = keyframes[i] as Keyframe.LongKeyframe
            // Fraction 0.3 stops at the keyframe at 0.5, giving intervalFraction 0.6 and result
            // 60.
            if (fraction < nextKeyframe.fraction) {
                val intervalFraction = (fraction - prevKeyframe.fraction) /
                    (nextKeyframe.fraction - prevKeyframe.fraction)
                val prevValue = prevKeyframe.value as Long
                val nextValue = nextKeyframe.value as Long
                return if (evaluator == null) {
                    // Truncation toward zero moves results for falling segments up: from 10 to 0
                    // at 0.25, -2.5 becomes -2, so the result is 8.
                    prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
                } else {
                    (evaluator.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
                }

            }
            prevKeyframe = nextKeyframe
        }

        // shouldn't get here
        return checkNotNull(keyframes[numKeyframes - 1].value as Number?).toLong()
    }
}
