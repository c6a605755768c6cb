/*
 * Holds one animated property value, and the calls run in order. The end value comes at creation
 * or from setValue or setFloatValue, and setupTargetValues reads the start value from the target.
 * setupEvaluator picks an evaluator from the end value's type. Then, on each frame,
 * calculate(fraction) stores animatedValue and applyValue writes it to the target. FloatHolder
 * keeps an unboxed float copy and writes it through FloatProperty.setFloatValue when the property
 * is one.
 */
package animation

/**
 * Holds the end value of a single-value animation; the start value is read from the target
 * when the animation starts (setupTargetValues), and calculate() computes the value between.
 */
open class SingleValueHolder protected constructor(val property: Property<*, *>) {
    protected var typeEvaluator: TypeEvaluator<Any>? = null
    protected var startValue: Any? = null
    protected var endValue: Any? = null
    protected var animatedValue: Any? = null

    fun setEvaluator(evaluator: TypeEvaluator<Any>) {
        this.typeEvaluator = evaluator
    }

    open fun setValue(value: Any) {
        endValue = value
    }

    open fun setFloatValue(value: Float) {
        endValue = value
    }

    @Suppress("UNCHECKED_CAST")
    fun setupTargetValues(target: Any) {
        startValue = (property as Property<Any, Any?>).getValue(target)
    }

    /**
     * Picks an evaluator for the value type when none was given.
     */
    @Suppress("UNCHECKED_CAST")
    fun setupEvaluator() {
        if (typeEvaluator != null) return
        // Types other than Float, Int and Long get no evaluator, so calculate then jumps straight
        // to the end value.
        typeEvaluator = when (endValue) {
            is Float -> FloatEvaluator() as TypeEvaluator<Any>
            is Int -> IntEvaluator() as TypeEvaluator<Any>
            is Long -> LongEvaluator() as TypeEvaluator<Any>
            else -> null
        }
    }

    /**
     * Without a start value (or evaluator) the end value is used as is.
     */
    open fun calculate(fraction: Float) {
        val end = endValue ?: return
        val start = startValue
        val e = typeEvaluator
        // With an IntEvaluator, start 10, end 20 and fraction 0.5, animatedValue becomes 15.
        animatedValue = if (start == null || e == null) end else e.evaluate(fraction, start, end)
    }

    @Suppress("UNCHECKED_CAST")
    open fun applyValue(target: Any?) {
        if (target == null) return
        (property as Property<Any, Any?>).setValue(target, animatedValue)
    }

    private class FloatHolder(property: Property<*, *>, value: Float) : SingleValueHolder(property) {
        @Suppress("UNCHECKED_CAST")
        private val floatProperty = property as? FloatProperty<Any>
        private var floatValue = 0f

        init {
            endValue = value
        }

        override fun calculate(fraction: Float) {
            val end = (endValue as Number).toFloat()
            // With no numeric start value, start equals end, so the value stays at the end for
            // every fraction; for example, start 0, end 1 and fraction 0.25 gives 0.25.
            val start = (startValue as? Number)?.toFloat() ?: end
            floatValue = start + fraction * (end - start)
            animatedValue = floatValue
        }

        override fun applyValue(target: Any?) {
            if (target == null) return
            val p = floatProperty
            if (p != null) {
                p.setFloatValue(target, floatValue)
                return
            }
            super.applyValue(target)
        }
    }

    companion object Factory {
        fun ofFloat(property: Property<*, *>, value: Float): SingleValueHolder = FloatHolder(property, value)

        fun ofObject(property: Property<*, *>, evaluator: TypeEvaluator<Any>?, value: Any): SingleValueHolder {
            val holder = SingleValueHolder(property)
            holder.endValue = value
            holder.typeEvaluator = evaluator
            return holder
        }
    }
}
