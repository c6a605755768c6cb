package rs.lib.mp.event

/**
 * Base of everything sent through an EventDispatcher. The type string names the kind of event;
 * a listener may mark the event consumed so the sender skips its own handling.
 */
open class Event @JvmOverloads constructor(eventType: String = DEFAULT) {

    private val eventTypeName: String = eventType

    @JvmField
    var consumed = false

    fun getEventType(): String = eventTypeName

    open fun consume() {
        consumed = true
    }

    /**
     * Called by EventDispatcher after every listener has seen the event.
     */
    open fun dispatchComplete() {
    }

    override fun toString(): String {
        return "Event(type=$eventTypeName)"
    }

    companion object {
        private const val DEFAULT = "default"

        const val CHANGE = "change"

        @JvmField
        val changed = "changed"

        @JvmField
        val OnChange = "onChange"

        @JvmStatic
        fun defaultType(): String = DEFAULT

        @JvmStatic
        fun getDefault(): String = DEFAULT

        @JvmStatic
        fun changeType(): String = CHANGE

        @JvmStatic
        fun delta(): String = "delta"
    }
}
