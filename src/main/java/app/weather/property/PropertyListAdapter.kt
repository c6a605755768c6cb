/*
 * Fills list rows for property items: each row gets the item's value in the name view and its
 * label, or an empty string, in the summary view, and stores the item as the row's tag.
 */
package app.weather.property

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import model.PropertyListItem
import app.weather.list.ViewIds

class PropertyListAdapter(
    context: Context,
    private val layoutResId: Int,
    objects: List<PropertyListItem>
) :
    ArrayAdapter<PropertyListItem>(context, layoutResId, objects) {
    private val inflater: LayoutInflater

    init {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        inflater = service as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when the list supplies one and inflates a new row only when none
        // is given.
        val view = convertView ?: inflater.inflate(layoutResId, parent, false)
        // A missing item returns the row unchanged, so a recycled row keeps its previous text.
        val entry = getItem(position) ?: return view
        view.findViewById<TextView>(ViewIds.name).setText(entry.value)
        val label = (view.findViewById<View>(ViewIds.summary) as TextView)
        label.text = entry.label ?: ""
        // Click handlers read the item back from this tag instead of looking it up by position.
        view.setTag(entry)
        return view
    }
}
