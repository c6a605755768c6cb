package app.actionmode

class ActionModeItem private constructor(
    @JvmField val index: Int,
    @JvmField val item: LandscapeViewItem
) {
    @JvmField var checked: Boolean = false
    @JvmField var enabled: Boolean = false

    constructor(index: Int, item: LandscapeViewItem, checked: Boolean, enabled: Boolean) : this(index, item) {
        this.checked = checked
        this.enabled = enabled
    }

    companion object ItemFactory {
        /**
         * Selectable items start unchecked and enabled.
         */
        fun createSelectable(index: Int, item: LandscapeViewItem): ActionModeItem {
            return ActionModeItem(index, item, false, true)
        }

        /**
         * Sticky items start checked and disabled.
         */
        fun createSticky(index: Int, item: LandscapeViewItem): ActionModeItem {
            return ActionModeItem(index, item, true, false)
        }
    }

    val itemTitle: String
        get() = item.category
}
