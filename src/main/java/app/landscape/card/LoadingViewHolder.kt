/*
 * Card view holder whose bind leaves the item view unchanged.
 */
package app.landscape.card

import android.view.View

class LoadingViewHolder(itemView: View) : CardViewHolder(itemView) {
    override fun bind() {

    }
}
