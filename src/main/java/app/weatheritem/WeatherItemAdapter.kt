/*
 * Shows a fixed list of WeatherItem as rows of icon and title, dims the rows that are not
 * selected, and reports taps through one optional listener.
 */
package app.weatheritem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * The weather kinds of the weather report dialog: icon and title, the selected one highlighted.
 */
class WeatherItemAdapter(private val items: List<WeatherItem>) : RecyclerView.Adapter<WeatherItemAdapter.Holder>() {
    /**
     * Read at click time, so the listener may be set after rows are bound; while it is null, taps
     * do nothing.
     */
    private var onItemClick: ((WeatherItem) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val title: TextView = view.findViewById(R.id.title)
    }

    fun setOnItemClickListener(listener: (WeatherItem) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.report_weather_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        val iconRes = item.resolveIconRes()
        if (iconRes != 0) {
            holder.icon.setImageResource(iconRes)
        } else {
            // Clearing matters for recycled rows: without it, a key with no drawable would keep
            // showing the previous item's icon.
            holder.icon.setImageDrawable(null)
        }
        holder.itemView.isSelected = item.isSelected
        holder.itemView.alpha = if (item.isSelected) 1f else 0.6f
        // The adapter never changes isSelected; the highlight moves only once the listener updates
        // the items and the rows are bound again.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun getItemCount(): Int = items.size
}
