/*
 * Holds a cover item view for a RecyclerView; bind does no work.
 */
package app.landscape.card

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind() { }

}
