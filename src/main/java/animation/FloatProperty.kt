package animation

/**
 * A float property written without boxing through setFloatValue.
 */
abstract class FloatProperty<T>(name: String) : Property<T, Float?>(name) {
    abstract fun setFloatValue(target: T, value: Float)

    override fun setValue(target: T, value: Float?) {
        setFloatValue(target, checkNotNull(value))
    }
}
