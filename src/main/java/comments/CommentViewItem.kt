package comments

import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentNode

/** One comment row of the landscape card: the comment and, while it is bound, its view holder. */
class CommentViewItem(val comment: CommentNode) {
    var viewHolder: RecyclerView.ViewHolder? = null

    override fun toString(): String = "CommentViewItem(hex=${comment.hex})"
}
