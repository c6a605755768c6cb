/*
 * Acts as a no-argument callback that queues a rebind of the card item at index through
 * runAfterLayout on the container, then hands the comment node and its text straight to the
 * fragment's comments controller, so the comment is set without waiting for that layout pass.
 */
package app.landscape.card

import app.comments2.CommentNode
import app.util.view.runAfterLayout
import app.config2.Log2

internal class CardBindAction(
    private val fragment: LandscapeCardFragment,
    private val comment: CommentNode,
    private val text: String,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Rebind the item once the container has been laid out.
        fragment.containerView().runAfterLayout(GlobalLayoutAction(fragment, index))

        // Set the comment part of the UI.
        fragment.commentsController().setComment(comment, text)
    }

    /**
     * Callback given to runAfterLayout; it logs the container and its current height, then binds
     * the item at the stored index.
     */
    private class GlobalLayoutAction(
        private val fragment: LandscapeCardFragment,
        private val index: Int
    ) : () -> Unit {
        override fun invoke() {
            Log2.debug(
                "LandscapeOrganizer::LandscapeCardFragment",
                "onGlobalLayout: ${fragment.containerView()} ${fragment.containerView().height}"
            )
            fragment.bindItem(index)
        }
    }
}
