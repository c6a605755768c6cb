/*
 * Builds an alert dialog titled with the translated "Surprises", holding a list view backed by the
 * given adapter. Tapping a row first dismisses the dialog and then passes the row position to the
 * callback. The dialog is returned unshown, so the caller decides when to show it.
 */
package app.backstack

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import app.i18n.Localization
import yo.app.R

object SurpriseDialogFactory {
    @JvmStatic
    fun createSurpriseDialog(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val menuView = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = menuView.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localization.translate("Surprises"))
        builder.setView(menuView)
        // The dialog is created before the click listener is set, so that the listener can dismiss
        // it.
        val result = builder.create()
        list.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, view: View, position: Int, _: Long ->
            result.dismiss()
            callback(position)
        }
        return result
    }
}
