package app.landscape6

// Flags of the landscape action mode menu and the values passed when the action mode is left.
internal object MenuAction {
    /**
     * Bit flags, so several can sit in one menu flag set: 1, 16, 4096 and 268435456 do not
     * overlap.
     */
    const val PROPERTIES = 1
    const val SHARE = 16
    const val DELETE = 4096
    const val SKY_EDITOR = 268435456

    /**
     * Exit reasons for exitActionModeForAction; any value other than these two exits action mode.
     */
    const val FINISH = 1
    const val CANCEL = 2
}
