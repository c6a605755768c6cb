/*
 * Plain holder with no bind logic that just wraps the given view.
 */
package category.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
