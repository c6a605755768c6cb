/*
 * A base list row with a type, a tag settable only through the secondary constructor, optional
 * text, and a checked flag mirrored by isChecked.
 */
package app.stations

open class ListItem(val type: ItemType) {
    var tag: String = ""
        private set
    var text: CharSequence? = null
    @JvmField var checked = false

    /** Same as checked. */
    var isChecked: Boolean
        get() = checked
        set(value) {
            checked = value
        }

    constructor(type: ItemType, tag: String = "", text: String? = null) : this(type) {
        this.tag = tag
        this.text = text
    }
}
