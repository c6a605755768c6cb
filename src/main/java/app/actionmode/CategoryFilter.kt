/*
 * Holds a category id plus mutable expansion, selection and position state, position starting at
 * -1.
 */
package app.actionmode

class CategoryFilter {
    @JvmField var categoryId: String
    @JvmField var isExpanded: Boolean = false
    @JvmField var isSelected: Boolean = false
    @JvmField var position: Int = -1

    constructor(categoryId: String) {
        this.categoryId = categoryId
    }
}
