/*
 * Invoking it asks the fragment's comments view model to cancel sign-in.
 */
package app.landscape.card

internal class CommentsRefreshAction(private val fragment: LandscapeCardFragment) : () -> Unit {
    override fun invoke() {
        val viewModel = fragment.commentsViewModel
        viewModel.cancelSignIn()
    }
}
