package animation

import kotlin.reflect.KClass

/**
 * This class holds a time/value pair for an animation. The Keyframe class is used
 * by `ValueAnimator` to define the values that the animation target will have over the course
 * of the animation. As the time proceeds from one keyframe to the other, the value of the
 * target object will animate between the value at the previous keyframe and the value at the
 * next keyframe.
 *
 *
 * The Keyframe class itself is abstract. The type-specific factory methods will return
 * a subclass of Keyframe specific to the type of value being stored. This is done to improve
 * performance when dealing with the most common cases (e.g., `float` and `int` values)
 * by avoiding auto-boxing of values during the animation setup process.
 */
abstract class Keyframe {

    /**
     * NaN until a factory or constructor sets it; every Keyframe built through the shown
     * constructors assigns a real fraction.
     */
    var fraction: Float = Float.NaN

    var valueType: KClass<*>? = null

    /**
     * Tracks whether a value was supplied; a Keyframe made with only a fraction keeps this false
     * until its value is set.
     */
    var hasValue = false

    abstract var value:Any?

    val isValueSet:Boolean
        get() = hasValue

    /**
     * Each factory returns the base type, so callers that need the subclass must cast, as
     * KeyframeSet does.
     */
    companion object Factory{
        /**
         * Constructs a Keyframe object with the given time and no value. The time defines the
         * time, as a proportion of an overall animation's duration, at which the value will hold
         * true for the animation. The value for the animation between keyframes will be calculated
         * as an interpolation between the values at those keyframes.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         * of time elapsed of the overall animation duration.
         */
        fun ofObject(fraction: Float): Keyframe = ObjectKeyframe(fraction, null)

        fun ofObject(fraction: Float, value: Any?): Keyframe = ObjectKeyframe(fraction, value)

        fun ofFloat(fraction: Float): Keyframe = FloatKeyframe(fraction)

        fun ofFloat(fraction: Float, value: Float): Keyframe = FloatKeyframe(fraction, value)

        fun ofLong(fraction: Float): Keyframe = LongKeyframe(fraction)

        fun ofLong(fraction: Float, value: Long): Keyframe = LongKeyframe(fraction, value)
    }

    /**
     * A null value means no value yet; its valueType then falls back to Any rather than a concrete
     * class.
     */
    class ObjectKeyframe(
        fraction: Float, value: Any?
    ) : Keyframe() {
        init {
            this.fraction = fraction
            this.hasValue =  value != null
            // The type is taken from the runtime class of the first value and is not updated when
            // value later changes.
            valueType = if (hasValue) checkNotNull(value)::class else Any::class
        }

        /**
         * Setting null clears hasValue again, so the flag always mirrors whether value is
         * non-null.
         */
        override var value = value
            set(value) {
                field = value
                hasValue = value != null
            }
    }

    class FloatKeyframe : Keyframe {

        /**
         * Reads as 0 until a value is set, so a no-value keyframe interpolates from 0 unless
         * filled in first.
         */
        var floatValue = 0f

        /**
         * Constructs a Keyframe object with the given time and value. The time defines the
         * time, as a proportion of an overall animation's duration, at which the value will hold
         * true for the animation. The value for the animation between keyframes will be calculated
         * as an interpolation between the values at those keyframes.
         *
         * This constructor is called with no value. This is used, for example, when the start value
         * is not known until the animation starts, and thus the value is calculated at that time.
         * Note that these no-value keyframes will be inferred as float keyframes.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         * of time elapsed of the overall animation duration.
         */
        constructor(fraction: Float) {
            this.fraction = fraction
            // valueType is Float even without a value, so an empty keyframe is still treated as a
            // float keyframe.
            this.valueType = Float::class
        }

        /**
         * Constructs a Keyframe object with the given time and value. The time defines the
         * time, as a proportion of an overall animation's duration, at which the value will hold
         * true for the animation. The value for the animation between keyframes will be calculated
         * as an interpolation between the values at those keyframes.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         * of time elapsed of the overall animation duration.
         * @param value    The value that the object will animate to as the animation time approaches
         * the time in this keyframe, and the the value animated from as the time passes the time in
         * this keyframe.
         */
        constructor(fraction: Float, value: Float) {
            this.fraction = fraction
            this.floatValue = value
            this.valueType = Float::class
            this.hasValue = true
        }

        override var value: Any?
            /**
             * Gets the value for this Keyframe.
             *
             * @return float The value of this Keyframe.
             */
            get() = floatValue
            /**
             * Sets the value for this Keyframe.
             *
             * @param value float The value for this Keyframe.
             */
            set(value) {
                // Anything other than a Float, including null or a Double, is silently ignored and
                // leaves both floatValue and hasValue unchanged.
                if(value is Float) {
                    floatValue = value
                    hasValue = true
                }
            }
    }


    class LongKeyframe : Keyframe {
        /**
         * The value of this Keyframe, if the value of the Keyframe (that is, if hasValue is true).
         */
        var longValue = 0L


        /**
         * Constructs a Keyframe object with the given time and value. The time defines the
         * time, as a proportion of an overall animation's duration, at which the value will hold
         * true for the animation. The value for the animation between keyframes will be calculated
         * as an interpolation between the values at those keyframes.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         * of time elapsed of the overall animation duration.
         * @param value    The value that the object will animate to as the animation time approaches
         * the time in this keyframe, and the the value animated from as the time passes the time in
         * this keyframe.
         */
        constructor(fraction: Float, value: Long) {
            this.fraction = fraction
            this.longValue = value
            // valueType is recorded as Int even though the stored value is a Long.
            this.valueType = Int::class
            this.hasValue = true
        }

        /**
         * Constructs a Keyframe object with the given time and value. The time defines the
         * time, as a proportion of an overall animation's duration, at which the value will hold
         * true for the animation. The value for the animation between keyframes will be calculated
         * as an interpolation between the values at those keyframes.
         *
         * This constructor is called with no value. This is used, for example, when the start value
         * is not known until the animation starts, and thus the value is calculated at that time.
         * Note that these no-value keyframes will be inferred as int keyframes.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         * of time elapsed of the overall animation duration.
         */
        constructor(fraction: Float) {
            this.fraction = fraction
            // As with the valued constructor, valueType is Int while longValue stays 0 until set.
            this.valueType = Int::class
        }

        /**
         * Gets the value for this Keyframe.
         *
         * @return int The value of this Keyframe.
         */
        /**
         * Sets the value for this Keyframe.
         *
         * @param value long The value for this Keyframe.
         */
        override var value: Any?
            get() = longValue
            set(value) {
                // Only a boxed Long is accepted; an Int or null is silently ignored.
                if(value is Long) {
                    longValue = value
                    hasValue = true
                }
            }
    }
}
