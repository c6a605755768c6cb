/*
 * Each TextEntry is shown as a row with a title, an optional HTML subtitle and a radio button that
 * mirrors the entry's enabled flag. selectIndex rewrites those flags across the list and asks the
 * list to redraw, and getView reads the flags again when it binds each row.
 */
package app.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import app.ui.model.TextEntry
import app.res.Dimens
import app.res.LayoutIds
import app.res.MenuItemIds

class CheckedItemAdapter(context: Context, resource: Int, private val myItems: List<TextEntry>) :
    ArrayAdapter<TextEntry?>(context, resource, myItems) {

    /**
     * Exactly one entry ends up enabled, the one at index; an index outside the list clears every
     * entry. The list is the one passed to the base adapter, so notifyDataSetChanged makes the new
     * state visible.
     */
    fun selectIndex(index: Int) {
        for (i in myItems.indices) {
            myItems[i].enabled = (i == index)
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(LayoutIds.checkedPropertyView, parent, false)
        } else {
            view = convertView
        }

        // Padding is read and applied on every bind, so recycled views get it as well as newly
        // inflated ones.
        val pl = context.resources.getDimensionPixelSize(Dimens.paddingLeft)
        val pr = context.resources.getDimensionPixelSize(Dimens.paddingRight)
        val pv = context.resources.getDimensionPixelSize(Dimens.paddingVertical)
        view.setPadding(pl, pv, pr, pv)

        val item = checkNotNull(getItem(position))
        val titleTextView = view.findViewById<TextView>(MenuItemIds.titleText)
        titleTextView.text = item.value

        // A null label becomes empty text, and the subtitle view is hidden so the row shows no
        // blank second line.
        var subtitle = item.label?.toString() ?: ""
        val subtitleTextView = view.findViewById<TextView>(MenuItemIds.subtitleText)
        subtitleTextView.text = Html.fromHtml(subtitle)
        subtitleTextView.visibility = if (TextUtils.isEmpty(item.label)) View.GONE else View.VISIBLE

        val radioButton = view.findViewById<RadioButton>(MenuItemIds.radioButton)
        radioButton.isChecked = item.enabled
        // The radio button only displays state; turning off click and focus lets taps reach the
        // row itself.
        radioButton.isClickable = false
        radioButton.isFocusable = false

        view.tag = item

        return view
    }
}
