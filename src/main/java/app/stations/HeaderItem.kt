package app.stations

/**
 * A list header whose title is kept in ListItem.text.
 */
class HeaderItem(title: CharSequence, tag: String): ListItem(ItemType.TYPE_HEADER, tag) {
    init {
        text = title
    }
    /**
     * Subtitle starts empty and headers start collapsed.
     */
    private var subtitle: String = ""
    private var expanded = false

    fun getSubtitle(): String {
        return subtitle
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun setSubtitle(subtitle: String) {
        this.subtitle = subtitle
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }
}
