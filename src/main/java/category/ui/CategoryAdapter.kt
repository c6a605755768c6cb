/*
 * Shows at most one row: a placeholder view while a model is set, and nothing when the model is
 * null. The external binder fills that view once per model, and setModel resets the once-only flag
 * and refreshes the list whenever the model changes.
 */
package category.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.actionmode.LandscapeViewItem
import app.res.LayoutIds
import app.util.view.layoutInflater

class CategoryAdapter : RecyclerView.Adapter<PlaceholderHolder>() {
    var binder: ((View, LandscapeViewItem) -> Unit)? = null
    private var model: LandscapeViewItem? = null
    private var bound = false
    private var loadingView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderHolder {
        // The placeholder is inflated once, and every holder wraps that same View instance.
        if (loadingView == null) {
            loadingView = parent.layoutInflater().inflate(
                LayoutIds.categoryPlaceholder,
                parent,
                false
            )
        }
        return PlaceholderHolder(checkNotNull(loadingView))
    }

    override fun onBindViewHolder(holder: PlaceholderHolder, position: Int) {
        // Later binds are skipped until setModel clears bound, so binder runs once per model.
        if (bound) return
        val item = model
        if (item != null) {
            bound = true
            binder?.invoke(holder.itemView, item)
        }
    }

    override fun getItemCount(): Int = if (model == null) 0 else 1

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setModel(model: LandscapeViewItem?): Boolean {
        // An equal model returns false and skips both the refresh and the rebind.
        if (this.model == model) return false
        this.bound = false
        this.model = model
        notifyDataSetChanged()
        return true
    }
}
