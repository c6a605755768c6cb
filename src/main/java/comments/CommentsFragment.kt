package comments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.stations.LoadState

/**
 * Loads the comments of one page (a landscape) into the adapter the card attaches, through the
 * card's comments view model. It has no view of its own.
 */
class CommentsFragment : Fragment() {
    private var adapter: CommentsAdapter? = null
    private var onStatusChange: ((LoadState) -> Unit)? = null
    private var viewModel: CommentsViewModel? = null

    private val commentsListener: (List<CommentNode>?) -> Unit = { list ->
        adapter?.setComments(list ?: emptyList())
    }

    private val stateListener: (LoadState?) -> Unit = { state ->
        if (state != null) onStatusChange?.invoke(state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel = model
        model.setPageId(checkNotNull(requireArguments().getString(ARG_PAGE_ID)))
        model.setPendingCommentId(requireArguments().getString(ARG_COMMENT_ID))
        model.comments.addFunction(commentsListener)
        model.loadState.addFunction(stateListener)
    }

    override fun onDestroy() {
        viewModel?.let {
            it.comments.removeFunction(commentsListener)
            it.loadState.removeFunction(stateListener)
        }
        adapter = null
        super.onDestroy()
    }

    /** Shows the comments in [adapter] and starts loading them when none are loaded yet. */
    fun attachAdapter(adapter: CommentsAdapter) {
        this.adapter = adapter
        val model = checkNotNull(viewModel)
        adapter.onItemClick = { index -> model.clickComment(index) }
        model.comments.value?.let { adapter.setComments(it) }
        model.initialize()
    }

    fun setOnStatusChange(listener: ((LoadState) -> Unit)?) {
        onStatusChange = listener
    }

    companion object {
        private const val ARG_PAGE_ID = "pageId"
        private const val ARG_COMMENT_ID = "commentId"

        /** [commentId], when given, is the comment to open the list at. */
        fun newInstance(pageId: String, commentId: String?): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putString(ARG_PAGE_ID, pageId)
            args.putString(ARG_COMMENT_ID, commentId)
            fragment.arguments = args
            return fragment
        }
    }
}
