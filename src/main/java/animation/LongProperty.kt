package animation

/**
 * A long property written without boxing through setLongValue.
 */
abstract class LongProperty<T>(name: String) : Property<T, Long?>(name) {
    abstract fun setLongValue(target: T, value: Long)

    override fun setValue(target: T, value: Long?) {
        setLongValue(target, checkNotNull(value))
    }
}
