/*
 * Forwards the submitted string to the fragment's comments view model as the name that finishes
 * sign-in.
 */
package app.landscape.card

internal class CommentSubmitListener(private val fragment: LandscapeCardFragment) : (String) -> Unit {
    override fun invoke(name: String) {
        onSubmit(name)
    }

    fun onSubmit(text: String) {
        val viewModel = fragment.commentsViewModel
        viewModel.updateNameAndFinishSignIn(text)
    }
}
