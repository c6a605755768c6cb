/*
 * Builds a reply editor in code inside a container handed in by the host, and tracks which comment
 * it answers. open fills and shows the container and passes false to the listener. close empties
 * and hides it and passes true. A non-empty send posts the reply through the CommentsViewModel
 * scoped to the parent fragment and then closes the editor. setContainer must come before open, or
 * open does nothing.
 */
package comments

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.i18n.Localization

/**
 * The reply editor of the landscape card, shown in the card's send container while the user
 * answers a comment. The visibility listener hears whether the card's own "new comment" editor
 * should show: true while no reply is open.
 */
class ReplyFragment : Fragment() {
    private var container: ViewGroup? = null
    private var comment: CommentNode? = null
    private var position = -1
    private var onVisibilityChange: ((Boolean) -> Unit)? = null

    /**
     * Hides the container at once, so nothing shows until open is called.
     */
    fun setContainer(container: ViewGroup) {
        this.container = container
        container.visibility = View.GONE
    }

    fun setOnVisibilityChange(listener: ((Boolean) -> Unit)?) {
        onVisibilityChange = listener
    }

    fun isOpen(): Boolean = comment != null

    /** Opens the editor for an answer to [comment], the [position]-th comment of the list. */
    fun open(comment: CommentNode, title: String, position: Int) {
        val group = container ?: return
        this.comment = comment
        this.position = position
        // Clears any earlier editor, so reopening for another comment replaces it rather than
        // stacking a second one.
        group.removeAllViews()
        val context = group.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val titleView = TextView(context)
        titleView.text = title
        layout.addView(titleView)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        val text = EditText(context)
        text.hint = Localization.translate("Reply")
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val send = Button(context)
        send.text = Localization.translate("Send")
        send.setOnClickListener { send(text.text.toString().trim()) }
        row.addView(send)
        layout.addView(row)
        group.addView(layout)
        group.visibility = View.VISIBLE
        text.requestFocus()
        onVisibilityChange?.invoke(false)
    }

    fun close() {
        // Returns early when nothing is open, so the listener hears true only once per opened
        // reply.
        if (comment == null) return
        comment = null
        position = -1
        container?.let {
            it.removeAllViews()
            it.visibility = View.GONE
        }
        onVisibilityChange?.invoke(true)
    }

    private fun send(text: String) {
        val target = comment ?: return
        if (text.isEmpty()) return
        // The view model is looked up on the parent fragment, so it is scoped to the parent's
        // lifetime rather than to this fragment's.
        val model = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        model.replyToComment(text, target)
        close()
    }

    override fun onDestroyView() {
        // Drops the container reference together with the views, so a destroyed layout is not
        // kept.
        container = null
        super.onDestroyView()
    }
}
