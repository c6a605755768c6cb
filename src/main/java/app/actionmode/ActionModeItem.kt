package app.actionmode

class ActionModeItem private constructor(
    @JvmField val index: Int,
    @JvmField val item: LandscapeViewItem
) {
    @JvmField var checked: Boolean = false
    @JvmField var enabled: Boolean = false

    /** The item left its category. */
    @JvmField var isRemoved: Boolean = false

    constructor(index: Int, item: LandscapeViewItem, checked: Boolean, enabled: Boolean) : this(index, item) {
        this.checked = checked
        this.enabled = enabled
    }

    companion object ItemFactory {
        /** The companion itself, as callers name it (ActionModeItem.factory.updated(...)). */
        @JvmStatic
        val factory: ItemFactory
            get() = this

        /** The item at index changed in place (checked: its row is drawn again). */
        fun updated(index: Int, item: LandscapeViewItem): ActionModeItem = create(index, item)

        /** The item at index changed its state (selection, check). */
        fun changed(index: Int, item: LandscapeViewItem): ActionModeItem = create(index, item)

        /** The item at index left its list (enabled: its row is removed). */
        fun removed(index: Int, item: LandscapeViewItem): ActionModeItem {
            val result = ActionModeItem(index, item, false, true)
            result.isRemoved = true
            return result
        }

        /**
         * A change of the item at index that keeps it in its list: checked, as the list views
         * read a checked change as "draw the row again" and an enabled one as "remove the row".
         */
        @JvmStatic
        fun create(index: Int, item: LandscapeViewItem): ActionModeItem {
            return ActionModeItem(index, item, true, false)
        }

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
