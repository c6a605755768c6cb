package rs.lib.mp.event

/**
 * An event that carries what changed (a delta object, flags or a list).
 */
open class DeltaEvent @JvmOverloads constructor(type: String = defaultType(), @JvmField var delta: Any? = null) : Event(type) {

    /**
     * The delta, under the name some callers read.
     */
    val value: Any?
        get() = delta
}
