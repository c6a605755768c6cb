package app.landscape.card

/**
 * Placeholder rows shown under the card until the comments arrive; [setCount] 0 removes them.
 */
class PlaceholderViewAdapter : PlaceholderAdapter() {
    fun setCount(count: Int) {
        setItemCount(count)
    }
}
