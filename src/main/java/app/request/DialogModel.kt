package app.request

/**
 * What a screen's dialog shows and what its buttons do; isVisible (also read as show/showing)
 * says whether it is up.
 */
open class DialogModel(@JvmField var isVisible: Boolean = false) {

    @JvmField
    var message: String? = null

    var text: String?
        get() = message
        set(value) {
            message = value
        }

    val show: Boolean
        get() = isVisible

    val showing: Boolean
        get() = isVisible

    var onConfirm: (() -> Unit)? = null

    var onSkip: (() -> Unit)? = null

    var onDecline: (() -> Unit)? = null

    var initialIndex: Int = 0

    var selectedIndex: Int = 0

    var items: Array<CharSequence>? = null
}
