package app.request

open class MessageOptions(
    var cancelable: Boolean
) {
    var enabled: Boolean = true

    var priority: Int = 0

    var text: CharSequence? = null

    var important: Boolean = false

    /** Convenience constructor: cancelable and text only. */
    constructor(cancelable: Boolean, text: String) : this(cancelable) {
        // Chained constructors each set one more field on top of the primary one.
        this.text = text;
    }

    /** Convenience constructor: cancelable, important, and text. */
    constructor(cancelable: Boolean, text: String, important: Boolean) : this(cancelable, text) {
        this.important = important;
    }

    /** Convenience constructor: cancelable, priority, and text. */
    constructor(cancelable: Boolean, priority: Int, text: String) : this(cancelable, text) {
        this.priority = priority;
    }

    companion object {
        /**
         * These shared instances are mutable vars, so changing their fields affects every user of
         * the preset.
         */
        var VISIBLE: MessageOptions = MessageOptions(true)

        var HIDDEN: MessageOptions = MessageOptions(false)
    }
}
