/*
 * Base RecyclerView holder whose subclasses fill their item view in bind().
 */
package app.landscape.card

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
