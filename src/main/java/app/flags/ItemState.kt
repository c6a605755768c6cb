/*
 * Holds visible and checked flags plus a label and level; isVisible and isChecked read and write
 * the same @JvmField fields, so both access paths change one value.
 */
package app.flags

class ItemState {
    @JvmField var visible = false
    @JvmField var checked = false
    var label = "?"
    var level = 0

    var isVisible: Boolean
        get() = visible
        set(value) {
            visible = value
        }

    var isChecked: Boolean
        get() = checked
        set(value) {
            checked = value
        }

    /**
     * Prints only the two flags; label and level are left out.
     */
    override fun toString() : String {
        return "visible=" + visible + ", checked=" + checked
    }

    companion object {
        /** A hidden, unchecked state. */
        fun empty(): ItemState = create()

        /**
         * Relies on the false defaults, so create and empty give the same state: hidden,
         * unchecked, label "?" and level 0.
         */
        fun create(): ItemState {
            val state = ItemState()
            state.visible = false
            return state
        }
    }
}
