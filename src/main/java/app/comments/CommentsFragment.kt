/*
 * Drives the comment editor and send button, and connects a sign-in view model to the comments
 * view model. setupView must run before anything that touches editor or send, because it assigns
 * both lateinit views and registers every callback. The first send tap reveals a hidden editor.
 * After that, send or the IME send action posts the trimmed text through postComment. Comment
 * states coming back from the view model then lock, unlock or clear the editor.
 */
package app.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.EventListener
import animation.ViewRevealAnimation
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.comments2.SignInViewModel
import app.core.HostController
import app.i18n.Localization
import app.stations.LoadState
import app.request.MessageInfo as ErrorState
import ui.toastDuration
import yo.app.R

class CommentsFragment : Fragment() {
    companion object

    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel

    private lateinit var rootView: View
    private lateinit var editor: EditText

    private lateinit var send: View

    /**
     * Null values from the loading source are ignored, and any other value sets the enabled state
     * of the editor and the send button.
     */
    private val enabledObserver = EventListener<Boolean?> { value: Boolean? ->
        if (value != null) {
            updateEnabledState(value)
        }
    }

    private fun showKeyboard() {
        val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    private fun onSendClick(b: View) {
        this.onSendRequested()
    }

    private fun onSendRequested() {
        if (editor.visibility == View.GONE) {
            // The editor is revealed first; editing starts once the animation has finished
            val animation = ViewRevealAnimation(editor)
            animation.onStart.add {
                // Send stays disabled while the reveal runs, so a second tap cannot start another
                // animation.
                send.isEnabled = false
            }
            animation.onFinish.add {
                send.isEnabled = true
                startEditing()
            }
            animation.start()
        } else {
            submitComment()
        }
    }

    private fun submitComment() {
        // Text that is only whitespace is not posted, and the keyboard stays open.
        val text = editor.text.trim().toString()
        if (text.isNotEmpty()) {
            hideKeyboard()
            viewModel.postComment(text)
        }
    }

    private fun startEditing() {
        editor.requestFocus()
        showKeyboard()
        editor.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            this.onEditorAction(v, actionId, event)
        }
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitComment()
        }
        // The action is not consumed, so the editor's default handling still runs after a send.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in view model sees the result first; the fragment's default handling runs only
        // when that model does not claim it.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // The comments model is shared with the parent fragment, and the sign-in model is shared
        // across the activity.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
    }

    override fun onDestroyView() {
        signInViewModel.cancelAccessTokenRequest()
        // The observer touches this view's widgets, and the loading source belongs to a model that
        // outlives the view, so the observer is removed here.
        viewModel.loading.removeObserver(enabledObserver)
        super.onDestroyView()
    }

    // Binds the sign-in flow and the comment editor to the given root view
    fun setupView(view: View) {
        rootView = view
        val image: ImageView = rootView.findViewById(R.id.image)
        val activity = this.activity ?: return
        signInViewModel.signInClient = GoogleSignInHelper(activity)
        signInViewModel.errorListener = { s: String, d: Int -> Toast.makeText(activity, s, d).show() }
        signInViewModel.loadingListener = { loading: Boolean -> updateEnabledState(!loading) }
        signInViewModel.tokenListener = { token: String? -> if (token != null) viewModel.onSignInSuccess(token) }
        signInViewModel.signOutListener = { viewModel.clearSignInState() }
        signInViewModel.signInLauncher = { signInIntent: Intent, requestCode: Int ->
            startActivityForResult(signInIntent, requestCode)
        }
        viewModel.onSignInRequired = { signInViewModel.startSignIn() }
        viewModel.onCancelSignIn = { signInViewModel.signOut() }
        viewModel.onLoadError = { e: ErrorState ->
            Toast.makeText(activity, e.message, e.longDuration.toastDuration()).show()
        }
        viewModel.onCommentState = { state: LoadState ->
            when (state) {
                // The editor is locked while a post is in progress. An error unlocks it with its
                // text kept, and any other state unlocks it, empties it and drops its focus.
                LoadState.PROGRESS -> editor.isEnabled = false
                LoadState.ERROR -> editor.isEnabled = true
                else -> {
                    editor.isEnabled = true
                    editor.text.clear()
                    editor.clearFocus()
                }
            }
        }
        viewModel.loading.addObserver(enabledObserver)
        send = rootView.findViewById(R.id.button)
        send.setOnClickListener { v: View -> onSendClick(v) }
        // Send starts disabled, and the text watcher enables it once the trimmed text is
        // non-empty.
        send.isEnabled = false
        editor = rootView.findViewById(R.id.editor)
        editor.hint = Localization.translate("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                send.isEnabled = s.trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    /** Puts [text] into the editor, as CardBindAction does once the [comment]'s row is bound again. */
    fun setComment(comment: CommentNode, text: String) {
        editor.setText(text)
    }

    fun updateEnabledState(enabled: Boolean) {
        // Send needs both the enabled flag and non-blank text: with enabled true and text "  ",
        // the editor is enabled but send stays disabled.
        val isTextNotEmpty = enabled &&
                editor.text.trim().isNotEmpty()
        send.isEnabled = isTextNotEmpty
        editor.isEnabled = enabled
    }

}
