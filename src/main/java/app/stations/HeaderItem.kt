/*
 * A header list row with a title, tag, subtitle and expanded flag.
 */
package app.stations

class HeaderItem(title: CharSequence, tag: String): ListItem(ItemType.TYPE_HEADER, tag) {
    init {
        text = title
    }
    var subtitle: String = ""
    var expanded = false
}
