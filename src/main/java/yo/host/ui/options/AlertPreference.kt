/*
 * A preference row that shows alert text and a translated "Open Notification Settings" button,
 * whose click calls onButtonClickListener. Text set before the row is bound is kept in the text
 * field and applied in onBindViewHolder. Text set after binding also goes straight to the cached
 * TextView.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.i18n.Localization
import yo.app.R

class AlertPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs, 0) {
    private var textView: TextView? = null

    private var text: CharSequence = "[Some text here]"


    @JvmField
    var onButtonClickListener : (() -> Unit)? = null

    fun setAlertText(value: CharSequence) {
        text = value
       textView?.text = value
    }

    private fun onButtonClicked(alertPreference: AlertPreference, view: View) {
        // The listener is read when the click happens, so it can be assigned or replaced after the
        // row is bound.
        alertPreference.onButtonClickListener?.invoke()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view: View = holder.itemView
        textView = view.findViewById(R.id.text)
        textView?.text = text
        val button = view.findViewById<TextView>(R.id.button)
        button.text = Localization.format("Open {0}", Localization.translate(("Notification Settings")))
        button.setOnClickListener { e: View -> onButtonClicked(this, e) }
        // The row itself is made non-clickable, so only the button reacts to taps.
        view.isClickable = false
    }
}
