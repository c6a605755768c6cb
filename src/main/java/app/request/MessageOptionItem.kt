package app.request

/**
 * A checkable option in a list: text, order (priority) and checked state.
 */
class MessageOptionItem : MessageOptions(false) {
    var checked: Boolean = false
}
