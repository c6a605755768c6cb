package app.input

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.i18n.Localization
import app.resources.DialogIds
import app.resources.InputIds

class TextInputDialog(private val activity: Activity) {

    @JvmField
    var positiveAction: (() -> Unit)? = null
    @JvmField
    var negativeAction: (() -> Unit)? = null
    @JvmField
    var textCallback: ((String) -> Unit)? = null

    /**
     * Builds a text prompt whose positive button stays open until the trimmed text is non-empty.
     */
    fun create(title: String, hint: String, _text: String?, flags: Int): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(title)
        val inflater = LayoutInflater.from(activity)
        val root = inflater.inflate(DialogIds.inputTextDialog, null)
        val text = root.findViewById<EditText>(InputIds.inputText)
        text.hint = hint
        text.setText(_text)
        if (!_text.isNullOrEmpty()) {
            // Puts the cursor at the end of any prefilled text.
            text.setSelection(_text.length)
        }
        alertDialogBuilder.setView(root)

        val dialog = alertDialogBuilder.create()
        // Runs on every dismiss, including after cancel and after a successful submit.
        dialog.setOnDismissListener { positiveAction?.invoke() }
        // Flag 0x10: a single "Next" button instead of "Ok" and "Cancel"
        if ((flags and 0x10) != 0) {
            // The empty click handler is replaced in the show listener, so the dialog does not
            // auto-close on an empty input.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localization.translate("Next")) { _, _ -> }
        } else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localization.translate("Ok")) { _, _ -> }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Localization.translate("Cancel")) { _, _ -> negativeAction?.invoke() }
        }
        dialog.setOnCancelListener { negativeAction?.invoke() }
        // The buttons only exist once the dialog is shown, so their handlers are wired here.
        dialog.setOnShowListener {
            val b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                // Trims whitespace and control characters, so input such as "  " counts as empty
                // and the dialog stays open.
                val text = text.text.toString().trim { it <= ' ' }
                if (text.isEmpty()) return@setOnClickListener
                textCallback?.invoke(text)
                dialog.dismiss()
            }
            text.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val empty = s == null || s.isEmpty()
                    // The button is disabled only for text that is truly empty. Whitespace-only
                    // text enables it but is rejected on click.
                    b.isEnabled = !empty
                }
            })
            val mgr = b.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.showSoftInput(text, 0)
        }
        text.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.post {
                val mgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    mgr.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        text.requestFocus()
        return dialog
    }
}
