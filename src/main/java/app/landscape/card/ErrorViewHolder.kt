/*
 * Binds the error row of a card list: it hides the divider and message and shows a localized Retry
 * button.
 */
package app.landscape.card

import android.view.View
import android.widget.Button
import app.i18n.Localization
import views.setVisibleOrGone
import yo.app.R

class ErrorViewHolder(
        itemView: View,
        private val listener: RetryListener?
) : CardViewHolder(itemView) {
    override fun bind() {
        val divider = itemView.findViewById<View>(R.id.divider)
        setVisibleOrGone(divider, false)

        val message = itemView.findViewById<View>(R.id.message)
        setVisibleOrGone(message, false)

        val retryButton = itemView.findViewById<Button>(R.id.button)
        retryButton.text = Localization.translate("Retry")
        // The listener is optional, so clicks do nothing when it is null.
        retryButton.setOnClickListener { v: View? -> listener?.onRetry() }
    }

    interface RetryListener {
        fun onRetry()
    }
}
