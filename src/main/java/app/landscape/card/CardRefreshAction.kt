/*
 * Rebinds the card item at index first, then runs the given callback.
 */
package app.landscape.card

internal class CardRefreshAction(
    private val fragment: LandscapeCardFragment,
    private val index: Int,
    private val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        fragment.bindItem(index)
        callback()
    }
}
