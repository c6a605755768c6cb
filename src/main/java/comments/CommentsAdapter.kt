package comments

import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentNode

/**
 * The comments of a landscape card as a flat list: the comment tree in pre-order (each comment
 * followed by its replies), replies indented by their level. A tap on a row reports its position.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.CommentHolder>() {
    private val items = ArrayList<CommentViewItem>()

    /** Position of the tapped comment, in the same pre-order numbering. */
    var onItemClick: ((Int) -> Unit)? = null

    init {
        // The card's concat adapter shares stable ids between its adapters.
        setHasStableIds(true)
    }

    fun setComments(comments: List<CommentNode>) {
        items.clear()
        addAll(comments)
        notifyDataSetChanged()
    }

    private fun addAll(nodes: List<CommentNode>) {
        for (node in nodes) {
            items.add(CommentViewItem(node))
            if (node.children.isNotEmpty()) addAll(node.children)
        }
    }

    fun getItem(position: Int): CommentViewItem = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        val hex = items[position].comment.hex
        return if (hex.isEmpty()) position.toLong() else hex.hashCode().toLong() and 0xffffffffL or (1L shl 40)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
        val context = parent.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = dp(parent, 8f)
        layout.setPadding(padding, padding, padding, padding)
        val author = TextView(context)
        author.setTypeface(author.typeface, Typeface.BOLD)
        val message = TextView(context)
        layout.addView(author)
        layout.addView(message)
        return CommentHolder(layout, author, message)
    }

    override fun onBindViewHolder(holder: CommentHolder, position: Int) {
        val item = items[position]
        item.viewHolder = holder
        val comment = item.comment
        holder.author.text = comment.author.name
        holder.message.text = comment.message
        val indent = dp(holder.itemView, 16f) * (comment.level - 1).coerceAtLeast(0)
        val padding = dp(holder.itemView, 8f)
        holder.itemView.setPadding(padding + indent, padding, padding, padding)
        holder.itemView.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onItemClick?.invoke(p)
        }
    }

    override fun onViewRecycled(holder: CommentHolder) {
        for (item in items) {
            if (item.viewHolder === holder) item.viewHolder = null
        }
        super.onViewRecycled(holder)
    }

    private fun dp(view: android.view.View, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.resources.displayMetrics).toInt()

    class CommentHolder(
        view: LinearLayout,
        val author: TextView,
        val message: TextView,
    ) : RecyclerView.ViewHolder(view)
}
