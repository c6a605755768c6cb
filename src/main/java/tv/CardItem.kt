/*
 * Holds one card in a TV row: a landscape, its category and its index within that category.
 * Equality and hashing cover all three fields.
 */
package tv

import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem

class CardItem(
  val position: Int,
  val category: CategoryViewItem,
  val landscape: LandscapeViewItem,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CardItem) return false

    if (position != other.position) return false
    if (category != other.category) return false
    if (landscape != other.landscape) return false

    return true
  }

  override fun hashCode(): Int {
    var result = position
    // This uses the usual 31-multiplier fold over the same fields that equals compares, so equal
    // cards always hash alike.
    result = 31 * result + category.hashCode()
    result = 31 * result + landscape.hashCode()
    return result
  }

  override fun toString(): String {
    return "pos=$position, cat=${category.id}, landscape=${landscape.landscapeId}"
  }

}
