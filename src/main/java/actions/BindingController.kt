package actions

import app.actionmode.TextOption
import app.i18n.Localization
import app.request.DialogModel
import rs.lib.mp.event.EventDispatcher

/**
 * "Where to show the landscape?" on the landscape card: for the current location only (item 0) or
 * for all locations (item 1, global). Offered only when the card is for a location
 * ([isGeoLocation], the organizer's forLocation). [onPropertyChange] shows the row,
 * [onDialogChange] the choice dialog; [changed] tells whether the user picked something other
 * than what was bound.
 */
class BindingController {
    val onPropertyChange = EventDispatcher<TextOption>()
    val onDialogChange = EventDispatcher<DialogModel>()

    var isGeoLocation = false
    var locationName: String? = null

    private var initialItem = ITEM_GLOBAL
    private var selectedItem = ITEM_GLOBAL
    private var pendingItem = ITEM_GLOBAL
    private var started = false

    val changed: Boolean
        get() = selectedItem != initialItem

    /** 0 = this location, 1 = all locations. */
    fun setBindingType(bindingType: Int) {
        initialItem = if (bindingType == ITEM_LOCATION) ITEM_LOCATION else ITEM_GLOBAL
        selectedItem = initialItem
        pendingItem = initialItem
    }

    fun getSelectedItem(): Int = selectedItem

    fun start() {
        started = true
        dispatchProperty()
    }

    fun onClick() {
        if (!started) return
        pendingItem = selectedItem
        onDialogChange.dispatch(createDialogModel(true))
    }

    fun select(index: Int) {
        pendingItem = index
        onDialogChange.dispatch(createDialogModel(true))
    }

    fun apply() {
        selectedItem = pendingItem
        onDialogChange.dispatch(createDialogModel(false))
        dispatchProperty()
    }

    fun cancel() {
        pendingItem = selectedItem
        onDialogChange.dispatch(createDialogModel(false))
    }

    fun dispose() {
        started = false
        onPropertyChange.removeAll()
        onDialogChange.removeAll()
    }

    private fun items(): Array<CharSequence> {
        val name = locationName ?: Localization.translate("Current location")
        return arrayOf(name, Localization.translate("All locations"))
    }

    private fun createDialogModel(visible: Boolean): DialogModel {
        val model = DialogModel(visible)
        model.items = items()
        model.initialIndex = selectedItem
        model.selectedIndex = pendingItem
        return model
    }

    private fun dispatchProperty() {
        val option = TextOption()
        option.label = Localization.translate("Where to show the landscape?")
        option.isVisible = isGeoLocation
        option.enabled = isGeoLocation
        option.summary = items()[selectedItem].toString()
        onPropertyChange.dispatch(option)
    }

    companion object {
        const val ITEM_LOCATION = 0
        const val ITEM_GLOBAL = 1
    }
}
