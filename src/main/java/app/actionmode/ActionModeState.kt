package app.actionmode

import app.i18n.Localization

class ActionModeState(@JvmField var started: Boolean) {
    @JvmField var menuFlags: MenuFlags = MenuFlags(0)
    val actionTitles: MutableMap<Int, String> = mutableMapOf()
    val enabledActions: MutableMap<Int, Boolean> = mutableMapOf()

    /** Actions offered in the options (overflow) list, in order. */
    val itemIds: MutableList<Int> = mutableListOf()

    /** Enabled flag per action (same map as [enabledActions]). */
    val enabledStates: MutableMap<Int, Boolean>
        get() = enabledActions

    /** Title per action (same map as [actionTitles]). */
    val titles: MutableMap<Int, String>
        get() = actionTitles

    /**
     * A stored title overrides the default localized label.
     */
    fun getActionTitle (action: Int): String {
        return actionTitles[action] ?: getActionLabel(action)
    }

    /** Title shown for the action (stored or default label). */
    fun nameForAction(action: Int): String = getActionTitle(action)

    /** The actions offered (same as [menuFlags]). */
    val actions: MenuFlags
        get() = menuFlags

    fun isActionEnabled(action: Int): Boolean {
        // Actions with no entry count as disabled.
        return enabledActions[action] ?: false
    }

    override fun toString(): String {
        return String.format("ActionModeState: started=${started}, $menuFlags")
    }

    /**
     * Building from flags always marks the state as started.
     */
    constructor(flags: Int): this(true) {
        this.menuFlags = MenuFlags(flags)
    }

    companion object {
        /**
         * Action codes are single-bit values; any other code, including a combination of bits,
         * maps to "Unknown".
         */
        fun getActionLabel (action: Int): String {
            return when (action) {
                1 -> Localization.translate("Properties")
                2 -> Localization.translate("Surprises")
                16 -> Localization.translate("Share")
                256 -> Localization.translate("Comments")
                4096 -> Localization.translate("Delete")
                65536 -> Localization.translate("Pan and Crop")
                1048576 -> Localization.translate("Horizon Level")
                16777216 -> Localization.translate("Sky edge")
                268435456 -> Localization.translate("Erase the sky")
                else -> {
                    "Unknown"
                }
            }
        }
    }
}
