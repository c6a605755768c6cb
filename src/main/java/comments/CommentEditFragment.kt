package comments

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.i18n.Localization

/**
 * The "new comment" editor of the landscape card: a text field and a send button put into the
 * container the card gives. Sending posts the comment through the card's comments view model
 * (which asks for sign-in first when needed).
 */
class CommentEditFragment : Fragment() {
    private var editor: EditText? = null
    private var replyTo: CommentNode? = null

    /** Builds the editor into [container]; a second call moves it to the new container. */
    fun attachContainer(container: View) {
        val group = container as ViewGroup
        group.removeAllViews()
        val context = group.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        val text = EditText(context)
        text.hint = Localization.translate("Add a comment")
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val send = Button(context)
        send.text = Localization.translate("Send")
        send.setOnClickListener { submit() }
        row.addView(send, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        group.addView(row)
        editor = text
    }

    /** Puts [text] into the editor, as an answer to [comment]. */
    fun setComment(comment: CommentNode, text: String) {
        replyTo = comment
        editor?.setText(text)
    }

    private fun submit() {
        val text = editor?.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        val model = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        val comment = replyTo
        if (comment != null) {
            model.replyToComment(text, comment)
        } else {
            model.postComment(text)
        }
        replyTo = null
        editor?.setText("")
    }

    override fun onDestroyView() {
        editor = null
        super.onDestroyView()
    }
}
