package rs.lib.mp.event

/**
 * An event that carries what changed (a delta object, flags or a list); its value is the delta.
 */
open class DeltaEvent @JvmOverloads constructor(type: String = defaultType(), @JvmField var delta: Any? = null) : ValueEvent(type, delta) {

    /**
     * The delta, under the name some callers read.
     */
    override fun getValue(): Any? = delta
}
