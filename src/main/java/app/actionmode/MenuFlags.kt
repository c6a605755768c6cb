package app.actionmode

/**
 * This class is used by action mode menu to show the
 * available action items.
 */
class MenuFlags (private var flags: Int ) {

    /**
     * Add menu item flag
     */
    fun addFlag(flag: Int) {
        this.flags = this.flags or flag
    }

    /**
     * Tells if there is any flags set
     */
    fun hasFlags(): Boolean {
        return this.flags != 0
    }

    /**
     * Tells if the requested flag is set
     */
    fun hasFlag(flag: Int): Boolean {
        // True if any bit of flag is set, so a mask of several bits matches when only one of them
        // is present.
        return (flag and this.flags) != 0
    }

    /**
     * Remove  menu item flag
     */
    fun removeFlag(flag: Int) {
        // Example: flags 0b0111 with flag 0b0010 gives 0b0101.
        val mask = flag.inv()
        this.flags = this.flags and mask
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MenuFlags) {
            return false
        }
        return this.flags == other.flags
    }

    override fun hashCode(): Int {
        // Equal flag values give equal hashes, consistent with equals.
        return flags
    }

    /** Displays the menu flags */
    override fun toString(): String {
        return "menu flags=${this.flags}"
    }

    /** Same as [hasFlag], under the names the menus use. */
    fun hasAction(flag: Int): Boolean = hasFlag(flag)

    operator fun contains(flag: Int): Boolean = hasFlag(flag)

    /** Same as [addFlag] and [removeFlag], under the names the menu builders use. */
    fun add(flag: Int) = addFlag(flag)

    fun remove(flag: Int) = removeFlag(flag)
}
