/*
 * Animates one property of a target object between keyframe values. A set*Values call builds the
 * keyframe set and records the value type. setupEvaluator then attaches an evaluator that matches
 * the type, and setupTargetValues fills any keyframe without a value from the target's current
 * property value. calculate samples the set at a fraction, and applyValue writes the sampled value
 * to the target. The Float and Long subclasses hold primitive results and typed keyframe sets, and
 * write through FloatProperty or LongProperty setters when the property is one.
 */
package animation


import kotlin.reflect.KClass

open class PropertyAnimator {
    protected val property: Property<Any, Any?>
    private var valueType: KClass<*>? = null
    /**
     * Uninitialized until setFloatValues or setLongValues runs; calculate, setupEvaluator and
     * setupTargetValues throw UninitializedPropertyAccessException before that.
     */
    lateinit var keyframeSet: KeyframeSet

    var propertyName: String? = null
        internal set

    private var evaluator: TypeEvaluator<*>? = null
    /**
     * Used only by the base calculate and getValue; the subclasses keep their own primitive
     * results instead.
     */
    private var value: Any? = null

    /**
     * Private, so instances come only from the Factory functions, through the nested subclasses.
     */
    private constructor(property: Property<Any,Any?>) {
        this.property = property
        propertyName = property.name
    }


    open fun calculate(fraction: Float) {
        value = keyframeSet.getValue(fraction)
    }

    open fun getValue(): Any? {
        return value
    }

    /**
     * The evaluator is chosen once from valueType and kept on later calls. For a type with no
     * match it stays null, and the keyframe set's evaluator is left as it is.
     */
    fun setupEvaluator() {
        if (evaluator == null) {
            evaluator =
                    when (valueType) {
                        Int::class -> intEvaluator
                        Long::class -> longEvaluator
                        Float::class -> floatEvaluator
                        else -> null
                    }
        }

        if (evaluator != null) {
            @Suppress("UNCHECKED_CAST")
            keyframeSet.evaluator = evaluator as TypeEvaluator<Any?>
        }
    }

    open fun applyValue(target: Any?) {
        // checkNotNull throws IllegalStateException for a null target before anything is written.
        property.setValue(checkNotNull(target), getValue())
    }

    open fun setFloatValues(vararg values: Float) {
        valueType = Float::class
        keyframeSet = KeyframeSet.Factory.ofFloat(*values)
    }

    open fun setLongValues(vararg values: Long) {
        valueType = Long::class
        keyframeSet = KeyframeSet.Factory.ofLong(*values)
    }

    /**
     * Only keyframes without a set value take the target's current value. A ClassCastException
     * from reading the property is rethrown as IllegalStateException naming the property and the
     * target.
     */
    fun setupTargetValues(target: Any) {
        try {
            for (keyframe in keyframeSet.keyframes) {
                if (!keyframe.isValueSet) {
                    keyframe.value = property.getValue(target)
                }
            }
        } catch (e: ClassCastException) {
            throw IllegalStateException(
                    "No such property (" +
                            property
                                    .name + ") on target object " + target +
                            ". Trying reflection instead"
            )
        }
    }

    override fun toString(): String {
        return "$propertyName: $keyframeSet"
    }

    companion object Factory {
        private val intEvaluator = IntEvaluator()
        private val longEvaluator = LongEvaluator()
        private val floatEvaluator = FloatEvaluator()

        fun ofFloat(property: Property<Any, Float?>, vararg values: Float): PropertyAnimator {
            return FloatAnimator(property, *values)
        }

        fun ofLong(property: Property<*, *>, vararg values: Long): PropertyAnimator {
            return LongAnimator(property, *values)
        }
    }


    protected class FloatAnimator(property: Property<Any, Float?>, vararg values: Float) :
            PropertyAnimator(property as Property<Any, Any?>) {
        /**
         * Null when the property is not a FloatProperty; applyValue then falls back to the generic
         * setValue with a boxed Float.
         */
        private var floatProperty: FloatProperty<Any>? = null
        lateinit var floatKeyframeSet: FloatKeyframeSet


        /**
         * Stays 0 until calculate first runs.
         */
        private var floatValue: Float = 0.toFloat()

        init {
            // Runs the override below, so floatKeyframeSet is set before the constructor returns.
            setFloatValues(*values)
            if (property is FloatProperty<*>) {
                floatProperty = property as FloatProperty<Any>
            }
        }

        override fun getValue(): Any? {
            return floatValue
        }


        override fun calculate(fraction: Float) {
            floatValue = floatKeyframeSet.getFloatValue(fraction)
        }

        override fun applyValue(target: Any?) {
            checkNotNull(target)
            val floatProp = floatProperty
            if (floatProp != null) {
                floatProp.setFloatValue(target, floatValue)
                return
            }
            property.setValue(target, floatValue)
        }


        override fun setFloatValues(vararg values: Float) {
            super.setFloatValues(*values)
            // This cast holds only if KeyframeSet.Factory.ofFloat returns a FloatKeyframeSet; if
            // not, it throws ClassCastException.
            floatKeyframeSet = keyframeSet as FloatKeyframeSet
        }
    }


    protected class LongAnimator(property: Property<*, *>, vararg values: Long) :
            PropertyAnimator(property as Property<Any, Any?>) {
        /**
         * Null when the property is not a LongProperty, which sends applyValue to the generic
         * setter with a boxed Long.
         */
        private var longProperty: LongProperty<Any>? = null
        lateinit var longKeyframeSet: LongKeyframeSet


        private var longValue: Long = 0

        init {
            setLongValues(*values)
            if (property is LongProperty<*>) {
                longProperty = property as LongProperty<Any>
            }
        }

        override fun getValue(): Any? {
            return longValue
        }

        override fun calculate(fraction: Float) {
            longValue = longKeyframeSet.getLongValue(fraction)
        }

        override fun applyValue(target: Any?) {
            checkNotNull(target)
            val longProp = longProperty
            if (longProp != null) {
                longProp.setLongValue(target, longValue)
                return
            }
            property.setValue(target, longValue)
        }


        override fun setLongValues(vararg values: Long) {
            super.setLongValues(*values)
            // Keeps longKeyframeSet pointing at the set just built, so a later setLongValues call
            // also changes what calculate reads.
            longKeyframeSet = keyframeSet as LongKeyframeSet
        }
    }
}
