package app.actionmode

/** A cell of the organizer's category grid to scroll to: category id and item index (-1 = none). */
class GridCell(val categoryId: String, val itemIndex: Int) {
    var verticalScroll = false
    var smoothScroll = false
    var highlight = false

    override fun toString(): String {
        return "GridCell(categoryId=$categoryId, itemIndex=$itemIndex, vertical=$verticalScroll, smooth=$smoothScroll, highlight=$highlight)"
    }
}
