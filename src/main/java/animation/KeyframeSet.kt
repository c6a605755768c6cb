package animation

import java.util.ArrayList
import kotlin.math.max

/**
 * This class holds a collection of Keyframe objects and is called by ValueAnimator to calculate
 * values between those keyframes for a given animation. The class internal to the animation
 * package because it is an implementation detail of how Keyframes are stored and used.
 */
open class KeyframeSet(vararg keyframes: Keyframe?) {

    /**
     * Holds only the non-null entries passed in, in their given order; the fractions are assumed
     * to rise from first to last.
     */
    var keyframes: ArrayList<Keyframe>
    var numKeyframes: Int
    private var    firstKeyframe : Keyframe
    private var    lastKeyframe  : Keyframe
    var evaluator : TypeEvaluator<Any?>? = null

    init {
        // Counts only the non-null entries of the vararg, so this matches the filtered list size.
        numKeyframes = keyframes.count { it != null }
        this.keyframes = ArrayList()
        keyframes.forEach { keyframe ->
            if (keyframe != null) {
                this.keyframes.add(keyframe)
            }
        }

        // Needs at least one keyframe; an empty set throws here, and every factory guarantees at
        // least two.
        firstKeyframe = this.keyframes[0]
        lastKeyframe = this.keyframes[numKeyframes - 1]
    }

    /**
     * Gets the animated value, given the elapsed fraction of the animation (interpolated by the
     * animation's interpolator) and the evaluator used to calculate in-between values. This
     * function maps the input fraction to the appropriate keyframe interval and a fraction
     * between them and returns the interpolated value. Note that the input fraction may fall
     * outside the [0-1] bounds, if the animation's interpolator made that happen (e.g., a
     * spring interpolation that might send the fraction past 1.0). We handle this situation by
     * just using the two keyframes at the appropriate end when the value is outside those bounds.
     *
     * @param fraction The elapsed fraction of the animation
     * @return The animated value.
     */
    open fun getValue(fraction: Float): Any? {
        // Throws IllegalStateException when no evaluator has been assigned; the typed subclasses
        // instead fall back to linear interpolation.
        val evaluator = checkNotNull(evaluator)
        // Special-case optimization for the common case of only two keyframes
        if (numKeyframes == 2) {
            // With two keyframes the whole range maps directly, and fractions outside 0..1
            // extrapolate through the evaluator.
            return evaluator.evaluate(fraction,
                firstKeyframe.value, lastKeyframe.value)
        }
        // Below the start, the first interval is extended backward; for keyframes at 0 and 0.5,
        // fraction -0.1 gives intervalFraction -0.2.
        if (fraction <= 0f) {
            val nextKeyframe = keyframes[1]
            val prevKeyframe = firstKeyframe
            var intervalFraction = (fraction - prevKeyframe.fraction) /
                    (nextKeyframe.fraction - prevKeyframe.fraction)
            return evaluator.evaluate(intervalFraction, prevKeyframe.value, nextKeyframe.value)
        } else if (fraction >= 1f) {
            val prevKeyframe = keyframes[numKeyframes - 2]
            val nextKeyframe = lastKeyframe
            var intervalFraction = (fraction - prevKeyframe.fraction) /
                    (nextKeyframe.fraction - prevKeyframe.fraction)
            return evaluator.evaluate(intervalFraction, prevKeyframe.value, nextKeyframe.value)
        }
        // Linear scan for the first keyframe whose fraction exceeds the input; for keyframes at 0,
        // 0.5 and 1, fraction 0.75 lands in the second interval with intervalFraction 0.5.
        var prevKeyframe = firstKeyframe
        for (i in 1 until numKeyframes) {
            val nextKeyframe = keyframes[i]
            if (fraction < nextKeyframe.fraction) {
                val intervalFraction = (fraction - prevKeyframe.fraction) /
                        (nextKeyframe.fraction - prevKeyframe.fraction)
                return evaluator.evaluate(intervalFraction, prevKeyframe.value, nextKeyframe.value)
            }
            prevKeyframe = nextKeyframe
        }
        // shouldn't reach here
        return lastKeyframe.value
    }

    /**
     * Lists each keyframe's value after a leading space, each followed by two spaces.
     */
    override fun toString(): String {
        var returnVal = " "
        if (numKeyframes > 0) {
            for (i in 0 until numKeyframes) {
                returnVal += keyframes[i].value.toString() + "  "
            }
        }
        return returnVal
    }

    companion object Factory{
        /**
         * Constructs an KeyframeSet object for animation to Float values. The keyframes
         * are set up to divide the animation evenly over time.
         *
         * @param values One or more values that the animation will animate between.
         * @return A new instance of KeyframeSet.
         */
        fun ofFloat(vararg values:Float): KeyframeSet {
            val numKeyframes = values.size
            // At least two slots, so a single value becomes a start keyframe with no value plus an
            // end keyframe at fraction 1.
            val keyframes = arrayOfNulls<Keyframe.FloatKeyframe>(numKeyframes.coerceAtLeast(2))
            if(numKeyframes == 1){
                keyframes[0] = Keyframe.ofFloat(0f) as Keyframe.FloatKeyframe
                keyframes[1] = Keyframe.ofFloat(1f, values[0]) as Keyframe.FloatKeyframe
            } else {
                keyframes[0] = Keyframe.ofFloat(0f, values[0]) as Keyframe.FloatKeyframe
                for (i in 1 until  numKeyframes) {
                    // Spreads the values evenly over time; with 5 values the fractions are 0,
                    // 0.25, 0.5, 0.75 and 1.
                    val fraction: Float = i.toFloat() / (numKeyframes - 1)
                    keyframes[i] =  Keyframe.ofFloat(fraction, values[i]) as Keyframe.FloatKeyframe
                }
            }
            return FloatKeyframeSet(*keyframes)
        }

        /**
         * Constructs an KeyframeSet object for animation to Long values. The keyframes
         * are set up to divide the animation evenly over time.
         *
         * @param values One or more values that the animation will animate between.
         * @return A new KeyframeSet instance.
         */
        fun ofLong(vararg values:Long): KeyframeSet {
            val numKeyframes = values.size
            // Same layout as ofFloat: at least two keyframes, evenly spaced in time.
            val keyframes = arrayOfNulls<Keyframe.LongKeyframe>(max(numKeyframes,2))
            if (numKeyframes == 1) {
                keyframes[0] = Keyframe.ofLong(0f) as Keyframe.LongKeyframe
                keyframes[1] = Keyframe.ofLong(1f,values[0]) as Keyframe.LongKeyframe

            } else {
                keyframes[0] = Keyframe.ofLong(0f,values[0]) as Keyframe.LongKeyframe
                for (i in 1 until numKeyframes) {
                    val fraction = i.toFloat() / (numKeyframes-1)
                    keyframes[i] = Keyframe.ofLong(fraction,values[i]) as Keyframe.LongKeyframe
                }
            }
            return LongKeyframeSet(*keyframes)
        }

        /**
         * Constructs an KeyframeSet object for animation to Object values. The keyframes
         * are set up to divide the animation evenly over time.
         *
         * @param values One or more values that the animation will animate between.
         * @return A new KeyframeSet instance.
         */
        fun ofObject(vararg values:Any): KeyframeSet {
            val numKeyframes = values.size
            // Same layout as ofFloat; with one value the start keyframe has a null value until it
            // is filled in.
            val keyframes = arrayOfNulls<Keyframe.ObjectKeyframe>(max(numKeyframes,2))
            if (numKeyframes == 1) {
                keyframes[0] = Keyframe.ofObject(0f) as Keyframe.ObjectKeyframe
                keyframes[1] = Keyframe.ofObject(1f, values[0]) as Keyframe.ObjectKeyframe

            } else {
                keyframes[0] = Keyframe.ofObject(0f, values[0]) as Keyframe.ObjectKeyframe
                for (i in 1 until numKeyframes) {
                    val fraction = i.toFloat() / (numKeyframes-1)
                    keyframes[i] = Keyframe.ofObject(fraction,values[i]) as Keyframe.ObjectKeyframe
                }
            }
            return KeyframeSet(*keyframes)
        }
    }
}
