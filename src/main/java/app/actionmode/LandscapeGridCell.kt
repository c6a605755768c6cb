/*
 * A mutable grid cell that pairs a category id with a column and holds three flags; toString
 * leaves out selected.
 */
package app.actionmode

class LandscapeGridCell(var categoryId: String, var column: Int) {
    var vertical: Boolean = true
    var selected: Boolean = false
    var middle: Boolean = false

    override fun toString(): String {
        return "cat=" + categoryId + ", x=" + column + ", vertical=" + vertical + ", middle=" + middle
    }
}
