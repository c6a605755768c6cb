/*
 * Holds the state of one landscape card: the selected item and its options menu state, both as
 * observable values. onSelect rebuilds the menu state and, if the item has no manifest and isn't
 * native, starts a single manifest load. When the load succeeds, the loaded info is attached, the
 * options are rebuilt and the item is republished. getPropertyItems turns checkbox controls into
 * message options read from the info's custom JSON, and onPropertyChanged writes a toggled value
 * back. locationId and an item in cardState must be set before these calls.
 */
package app.landscape.card

import androidx.lifecycle.ViewModel
import app.actionmode.ActionModeState
import app.actionmode.LandscapeViewItem
import app.config.AppRegistry
import app.config2.Log2
import app.i18n.lt
import app.json2.JsonUtils
import app.request.MessageOptionItem
import app.request.MessageOptions
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.fromLambda
import rs.lib.task2.Task2
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.ui.LandscapeCheckBox
import yo.lib.mp.gl.landscape.model.ui.LandscapePropertiesUi

class LandscapeCardViewModel : ViewModel() {
    /**
     * updateOptions reads this whenever a card item is present, so it must be assigned before
     * onSelect or the access throws.
     */
    lateinit var locationId: String
    val cardState = ObservableValue<LandscapeViewItem>(null)
    val optionsState = ObservableValue(ActionModeState(false))
    /**
     * Non-null only while a manifest load runs; it stops a second load from starting and lets
     * onCleared cancel the running one.
     */
    private var loadTask: Task2? = null
    private var allowGeneratedUi = false

    /**
     * Throws if cardState is empty; returns null when the item has no landscape info or no
     * manifest.
     */
    private fun getPropertiesUi2(): LandscapePropertiesUi? {
        var item = checkNotNull(cardState.value)
        var info = item.landscapeInfo ?: return null
        // Placeholder checkboxes when the manifest has no properties UI of its own
        if (allowGeneratedUi && info.hasManifest && info.manifest.propertiesUi == null) {
            var ui = LandscapePropertiesUi()
            for (i in 0 until 6) {
                var checkBox = LandscapeCheckBox()
                checkBox.label = "name $i"
                checkBox.default = false
                checkBox.id = "id_$i"
                ui.children.add(checkBox)
            }
            return ui
        }
        // Reached when generated UI is off, the manifest is missing, or the manifest has its own
        // properties UI.
        if (info.hasManifest) {
            return info.manifest.propertiesUi
        }
        return null
    }

    private fun loadLandscapeInfo() {
        Log2.debug(
            "LandscapeOrganizer::LandscapeCardViewModel",
            "loadLandscapeInfo"
        )
        if (loadTask != null) return
        val item = cardState.value ?: return
        // This local shadows the field, so the handler checks this task's result and clears the
        // field through the qualified this.
        val loadTask = LandscapeManifestLoadTask(item.landscapeId)
        loadTask.onFinishSignal.add(fromLambda {
            if (loadTask.isSuccess()) {
                Log2.debug(
                    "LandscapeOrganizer::LandscapeCardViewModel",
                    "manifest loaded=" + loadTask.isSuccess()
                )
                val landscapeInfo = yo.lib.mp.gl.landscape.model.LandscapeInfoCollection.get(item.landscapeId)
                if (landscapeInfo != null) {
                    // Info already on the item is kept; the collection entry only fills a missing
                    // one.
                    if (item.landscapeInfo == null) {
                        item.landscapeInfo = landscapeInfo
                    }
                    updateOptions()
                    // Options are rebuilt before the item is republished, so observers reacting to
                    // it find the matching menu state.
                    cardState.value = item
                }
            }
            // Cleared on failure as well as success, so a later onSelect can retry.
            this@LandscapeCardViewModel.loadTask = null
        })
        // The field is set before start, so a task that finishes synchronously still leaves it
        // null afterwards.
        this.loadTask = loadTask
        loadTask.start()
    }

    /**
     * Publishes a fresh state each call. For example, category "recent" gives flags 16 and 4096,
     * both enabled, while "author" adds 1, 65536 and 268435456 but leaves 16 disabled.
     */
    private fun updateOptions() {
        val item = cardState.value ?: return
        val isAuthor = "author" == item.category
        val isRecent = "recent" == item.category
        val state = ActionModeState(true)
        // Flag 2 is added only when this card shows the landscape resolved for locationId and its
        // surprise menu UI has children.
        val id = AppRegistry.landscapeManager.resolveLandscapeId(locationId)
        if (id == item.landscapeId) {
            val info = yo.lib.mp.gl.landscape.model.LandscapeInfoCollection.get(id)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                if (manifest != null) {
                    val ui = manifest.surpriseMenuUi
                    if (ui != null && !ui.children.isEmpty()) {
                        state.menuFlags.add(2)
                    }
                }
            }
        }

        state.menuFlags.add(16)
        if (!isAuthor) {
            state.enabledActions[16] = true
        }

        if (isRecent || isAuthor) {
            state.menuFlags.add(4096)
            state.enabledActions[4096] = true
        }

        if (isAuthor) {
            state.menuFlags.add(1)
            state.menuFlags.add(65536)
            // Stays false when the info or its manifest is missing, so the title below is not
            // overridden.
            var wasSkyAutoMasked = false
            var info = item.landscapeInfo
            if (info != null && info.hasManifest) {
                if (info.defaultView.manifest.wantSky) {
                    state.menuFlags.add(1048576)
                }
                wasSkyAutoMasked = info.defaultView.manifest.wasSkyAutoMasked
                if (wasSkyAutoMasked) {
                    state.menuFlags.add(16777216)
                    state.enabledActions[16777216] = true
                }
            }

            state.menuFlags.add(268435456)
            state.enabledActions[268435456] = true
            if (wasSkyAutoMasked) {
                state.actionTitles[268435456] = "Cut the sky yourself".lt()
            }
        }
        optionsState.value = state
    }

    override fun onCleared() {
        super.onCleared()
        val loadTask = loadTask
        if (loadTask != null) {
            // Handlers are removed before cancelling, so the finish handler cannot touch this view
            // model after it is cleared.
            loadTask.onFinishSignal.removeAll()
            loadTask.cancel()
            this.loadTask = null
        }
    }

    fun getPropertyItems(): List<MessageOptions> {
        val uiVar = getPropertiesUi2() ?: return listOf()
        var item = checkNotNull(cardState.value)
        var info = checkNotNull(item.landscapeInfo)
        var json = info.customJson
        // A null custom JSON is read as empty, so every checkbox shows its default.
        if (json == null) {
            json = JsonObject(mapOf())
        }

        // Non-checkbox controls are dropped, but priority keeps the index in the full children
        // list, the index onPropertyChanged uses to look the control up.
        return uiVar.children.mapIndexedNotNull { index, control ->
            if (control is LandscapeCheckBox) {
                val key = control.id
                val value = JsonUtils.getBoolean(json, key, control.default)
                val option = MessageOptionItem()
                option.checked = value
                option.priority = index
                option.text = control.label.lt()
                option
            } else {
                null
            }
        }
    }

    fun onPropertyChanged(index: Int, checked: Boolean) {
        val item = cardState.value ?: return
        val info = item.landscapeInfo ?: return
        val ui = getPropertiesUi2() ?: return
        val control = ui.children[index] as LandscapeCheckBox
        Log2.debug(
            "LandscapeOrganizer::LandscapeCardViewModel",
            "onLandscapePropertyChanged: ${control.id} -> $checked"
        )

        var json = info.customJson
        // The current JSON is copied into a mutable map, the control's key is set, and the new
        // object replaces customJson before apply is called.
        var js = JsonUtils.toMap(json).toMutableMap()
        JsonUtils.putBoolean(js, control.id, checked, control.default)
        info.customJson = JsonObject(js)
        info.apply()
    }

    fun onSelect() {
        updateOptions()
        // updateOptions runs first and returns on its own when no item is set.
        var item = cardState.value ?: return

        var info = item.landscapeInfo

        if (info == null || !info.hasManifest) {
            // Native landscapes never trigger a load, even without a manifest.
            if (!LandscapeInfo.isNative(item.landscapeId)) {
                loadLandscapeInfo()
            }
        }
    }
}
