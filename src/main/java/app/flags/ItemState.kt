package app.flags

/**
 * Holds the display state of a single flag item; toString reports only visible and checked.
 */
class ItemState {
    var visible = false
    var checked = false
    var label = "?"
    var level = 0

    override fun toString() : String {
        return "visible=" + visible + ", checked=" + checked
    }

    companion object {
        fun create(): ItemState {
            // Sets visible to false explicitly, though that is already the default.
            val state = ItemState()
            state.visible = false
            return state
        }
    }
}
