package rs.lib.mp.event

/**
 * An event sent by a Signal on behalf of a source object, with an optional value.
 */
open class SignalEvent @JvmOverloads constructor(
    @JvmField var source: Any? = null,
    @JvmField var value: Any? = null,
    type: String = defaultType()
) : Event(type)
