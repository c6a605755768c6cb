package app.landscape.card

import android.view.View

/**
 * Footer row of the card's comment list (progress or retry); [Callback] gets the retry click.
 */
abstract class FooterViewHolder(itemView: View) : CardViewHolder(itemView) {
    interface Callback {
        fun onRetryClick()
    }
}
