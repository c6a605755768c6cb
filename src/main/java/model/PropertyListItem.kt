package model

/**
 * One row of a property list: name is the row's key, value the title shown, label the summary
 * under it (filled in later, may be null).
 */
class PropertyListItem(val name: String, val value: String) {
    var label: String? = null

    override fun toString(): String = value
}
