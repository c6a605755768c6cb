/*
 * Builds an AlertDialog for choosing one option and reports results through three signals:
 * choiceSignal gets the tapped index, okSignal the optional OK button and cancelSignal a cancel.
 * title, options, selectedIndex and showOkButton must be set before buildDialog, which reads them
 * at that moment. Any dismissal clears every signal listener, so subscribers must register again
 * for each dialog built.
 */
package app.dialog

import android.app.Activity
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.event.Signal
import app.i18n.Localization
import app.ui.model.TextEntry
import app.res.LayoutIds
import app.res.MenuItemIds

class SingleChoiceDialog {
    @JvmField
    val okSignal = Signal<Any>()
    @JvmField
    val cancelSignal = Signal<Any>()
    @JvmField
    val choiceSignal = Signal<Int>()
    @JvmField
    var title = "[Title]"
    @JvmField
    var options: Array<CharSequence> = emptyArray()
    @JvmField
    var selectedIndex: Int = 0
    @JvmField
    var showOkButton: Boolean = false

    /**
     * Each entry's key is its index as a string; only the option at index 1 gets a translated
     * subtitle. The enabled flag marks the preselected row, so with selectedIndex 2 only the third
     * row starts checked.
     */
    private fun buildItems(): List<TextEntry> {
        val result = mutableListOf<TextEntry>()
        for (i in options.indices) {
            val option = options[i]
            val item = TextEntry(i.toString(), option.toString())
            result.add(item)
            if (i == 1) item.label = Localization.translate("Keep the landscape while moving between cities")
            item.enabled = (i == selectedIndex)
        }
        return result
    }

    fun buildDialog(activity: Activity): AlertDialog {
        // An empty options array throws IllegalStateException here instead of showing an empty
        // list.
        check(options.isNotEmpty())

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val items = buildItems()
        val adapter = CheckedItemAdapter(activity, LayoutIds.checkedPropertyView, items)

        if (showOkButton) {
            val inflater = activity.layoutInflater
            val view = inflater.inflate(LayoutIds.singleChoiceWithOk, null)
            builder.setView(view)
            val okButton = view.findViewById<Button>(MenuItemIds.okButton)
            okButton.text = Localization.translate("OK")
            okButton.setOnClickListener { okSignal.fire() }
        }

        // which is the row position, so it equals the option's index in options.
        builder.setSingleChoiceItems(adapter, selectedIndex) { _, which ->
            choiceSignal.dispatch(which)
        }

        val dialog = builder.create()
        dialog.setOnCancelListener { cancelSignal.fire() }
        // Cancelling runs the cancel listener before the dismiss listener, so cancelSignal
        // subscribers are called before clearSignals removes them.
        dialog.setOnDismissListener { clearSignals() }

        return dialog
    }

    fun clearSignals() {
        okSignal.clear()
        cancelSignal.clear()
        choiceSignal.clear()
    }
}
