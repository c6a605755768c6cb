/*
 * A view model for a landscape picker screen. It owns a catalog of categories and items and four
 * controllers: edit, import, action mode and storage migration. It turns their events into
 * LiveData and EventValue fields that the view observes, and it remaps each controller's request
 * codes before posting navigation or permission requests. A selection runs through
 * applySelectionAndPublish, which updates the selected flags, sets selectedLandscape and then
 * posts LandscapeExtras on resultState. Permission grants, storage wizards and migration all lead
 * to onStorageReady. params is lateinit, so onViewCreated or setParamsFromArguments must run
 * before any code that reads it.
 */
package app.actionmode

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.config.AppRegistry
import app.core.HostController
import app.landscape.repository.NativeLandscapeRepository
import app.math.ValueMap
import license.LicenseManager
import app.bundle.BundleFactory
import app.landscape6.ActionModeController
import app.landscape6.EditLandscapeController
import app.landscape6.ImportController
import app.landscape6.LandscapeMigrationController
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.log.Log
import app.editor.ToolOption
import features.Features
import fileinfo.FileInfoResolver
import app.storage2.LandscapeStorage
import app.i18n.Localization
import landscape.LandscapeIds
import landscape.url.LandscapeUrls
import livedata.AppLiveData
import location.LocationBundleFactory
import migration.StorageMigration
import app.landscape.NativeLandscapes
import app.landscape5.LandscapeExtras
import app.landscape5.LandscapeOrganizerParams
import app.landscape5.ReplyToCommentParams
import permissions.PermissionResultListener
import permissions.StoragePermissionWizard
import app.alarms.DeviceUtils
import app.alarms.IntentFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventValue
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.fromLambda
import app.storage.AppGlobals
import app.storage.StorageOptions
import app.model.ItemSource
import support.ThreadGuard
import text.UrlDecoder
import app.datetime.PeriodicTimer
import app.request.ActivityResultData
import app.request.AsyncResult
import app.request.DialogModel
import app.request.IntentParams
import app.request.MessageInfo
import app.request.MessageOptions
import app.request.PermissionRequest
import app.settings2.HudOptions
import app.actionmode.LandscapeViewItemFactory
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The Application is used to read the current orientation, resolve file intents and check
 * permissions.
 */
class LandscapeOrganizerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Becomes true after a landscape is created, edited, or changed from the card result. Every
     * published LandscapeExtras copies it as isModified.
     */
    private var modified = false

    /**
     * set once thumbnails have finished loading
     */
    private var thumbnailsLoaded = false
    /**
     * Set by onStorageReady before the author and recent categories reload. The next catalog
     * category state then calls onRestoringFinished, which clears it. While it is true,
     * onItemsLoaded skips its initial scroll.
     */
    private var restoring = false
    /**
     * Non-null only between startDisposeTimer and cancelDisposeTimer.
     */
    private var disposeTimer: PeriodicTimer? = null
    /**
     * onViewCreated sets this to 1, or to 0 when the location names its own landscape other than
     * "#global". A card result carrying "bindingPropItem" can replace it. It is passed to the
     * editor bundle, and publishResult reports isGlobal when it equals 1.
     */
    private var bindingProp = 0

    /**
     * prevents the comment reply from being opened again after a restore
     */
    private var commentOpened = false
    /**
     * Reading params before setParamsFromArguments assigns this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _landscapeOrganizerParams: LandscapeOrganizerParams

    /**
     * Asks the host to run the storage wizard in the given mode. While it is null, save and
     * restoration requests are dropped.
     */
    var actionListener: ((StoragePermissionWizard.WizardMode) -> Unit)? = null
    /**
     * Counts attached views: onViewCreated increments it and onViewDestroyed decrements it. A
     * count above one is reported as an error.
     */
    private var viewCount = 0

    val countEvent = EventDispatcher<Int>()

    /**
     * The options menu model for the selected landscape. It starts disabled, is reset to disabled
     * for a placeholder, and is rebuilt by updateOptionsState.
     */
    val optionsStateEvent = EventValue(ActionModeState(false))

    /**
     * Carries the location bundles that onMoreClick builds; the view reaches it through
     * getCommandEvent.
     */
    private var commandEvent = EventDispatcher<ValueMap>()

    /**
     * notifies views that an item changed or its selection state was updated
     */
    var itemChangeEvent = EventDispatcher<ActionModeItem>()

    /**
     * currently selected landscape, null until one is known
     */
    val selectedLandscape = EventValue<LandscapeViewItem?>(null)

    /**
     * Recomputed from the current orientation whenever a landscape is selected. It is cleared when
     * the selected item is removed in action mode.
     */
    val portraitEnabled = EventValue(false)

    /**
     * Starts as the translated "Landscape" in onViewCreated; updateTitle replaces it once a
     * selected item is known.
     */
    val titleEvent: EventValue<String> = EventValue("")

    /**
     * A null value means the menu is hidden. Otherwise it holds DisplayFlags from createMenuState,
     * and isOpen is toggled in place by onMenuToggle and onBackPressed.
     */
    private val menuState: MutableLiveData<DisplayFlags?> = AppLiveData()
    /**
     * Category reload requests raised by this model; getCategoryState merges them with the
     * catalog's own states.
     */
    private val categoryState: MutableLiveData<CategoryReloadState> = AppLiveData()
    /**
     * Shared progress overlay. The import and migration controllers write to it too, as do
     * onItemsLoaded and the action mode busy listener.
     */
    private val progressState: MutableLiveData<MessageOptions> = AppLiveData()
    /**
     * Final picker result. Each value carries a result code and, for a selection, the chosen
     * landscape data.
     */
    private val resultState: MutableLiveData<LandscapeExtras> = AppLiveData()
    private val permissionRequest: MutableLiveData<PermissionRequest> = AppLiveData()
    private val navigationCommand: MutableLiveData<IntentParams> = AppLiveData()
    /**
     * Snackbar-style messages. The import and edit controllers post here as well as this model.
     */
    private val messageState: MutableLiveData<MessageInfo?> = AppLiveData()
    private val dialogState: MutableLiveData<DialogModel?> = AppLiveData()
    /**
     * Index of the author category, posted after a restore that found landscapes.
     */
    private val scrollIndex: MutableLiveData<Int> = AppLiveData()
    /**
     * Scroll target for the grid. It is set by performScrollAfterItemLoad, scrollToLandscapeItem
     * and the category state mediator.
     */
    private val scrollRequest: MutableLiveData<GridCell> = AppLiveData()
    /**
     * Discovery and selection hint state. A null value means the hint was cleared, for example
     * after the user opens the camera.
     */
    private val modeState: MutableLiveData<ToggleState?> = AppLiveData()
    private val restoreInProgress: MutableLiveData<Boolean> = AppLiveData()
    private val installDialogState: MutableLiveData<DialogModel> = AppLiveData()
    /**
     * Set to true when the dispose timer fires after the fragment has stayed hidden.
     */
    private val disposeTick: MutableLiveData<Boolean> = AppLiveData()
    /**
     * True until the first automatic scroll is posted. Both performScrollAfterItemLoad and the
     * category state mediator clear it, so the initial scroll happens at most once.
     */
    private var scrollPending = true
    /**
     * Holds the landscape id of the current selection in its text field. It is seeded from params,
     * set or cleared by onItemSelectionChanged, and read by onItemsLoaded and hasAuthorConflict.
     */
    private val selectionStore = TextHolder()
    private val contentState: MutableLiveData<DisplayMode> = AppLiveData()
    private val itemsLoaded: MutableLiveData<Boolean> = AppLiveData()
    private val catalog = LandscapeOrganizerModel("LandscapeOrganizer")
    private val importController = ImportController().apply { setCatalog(catalog) }
    /**
     * Captured once at construction. shouldReload compares it with the current license to detect a
     * purchase made in the meantime.
     */
    private val licensed: Boolean = LicenseManager.getLicense().isFullVersion()
    private val storageController = LandscapeMigrationController()

    /**
     * When an import finishes, the imported URI string becomes the landscape id in the "recent"
     * category and is published with code 10. It is registered with observeForever in init and
     * removed in onCleared.
     */
    private val importUriObserver = Observer<Uri> { uri ->
        applySelectionAndPublish(LandscapeSelection(uri.toString(), "recent", null), 10)
    }

    /**
     * Turns the showcase resource state into a DisplayMode, checking loading first, then error,
     * and otherwise content. A null resource is ignored.
     */
    private val onShowcaseResourceUpdated: (AsyncResult<List<CategoryViewItem>>?) -> Unit = { resource ->
        if (resource != null) {
            Log.info("LandscapeOrganizerViewModel", "onShowcaseResourceUpdated: state=" + resource.state)
            val dispatchState = if (resource.isLoading()) DisplayMode.loading() else if (resource.isError()) DisplayMode.error() else DisplayMode.content()
            contentState.setValue(dispatchState)
        }
    }

    /**
     * Runs when the location manager changes. If the selected location's landscape differs from a
     * non-null params.landscapeId, it finds that landscape in the catalog and applies it as a
     * selection without publishing a result. Only after a match does it store the new id in
     * params, so later events with the same id do nothing. If no item is found, params keeps the
     * old id and the next change tries again.
     */
    private val onLocationManagerChange: (Event?) -> Unit = {
        val newLandscapeId = getLocationManager().getLocationLandscapeId(getLocationManager().selectedId)
        if (params.landscapeId != newLandscapeId && params.landscapeId != null) {
            // The predicate accepts every item, so the first item with that id in any category is
            // returned.
            val foundLandscapeItem = catalog.findItemById(newLandscapeId) { true }
            if (foundLandscapeItem != null) {
                Log.info("LandscapeOrganizerViewModel", "onLocationManagerChange: item=$foundLandscapeItem")
                val selection = LandscapeSelection.fromItem(foundLandscapeItem)
                updateLandscapeInfo(selection)
                updateItemState(selection)
                selectLandscape(selection)
                params.landscapeId = newLandscapeId
            }
        }
    }

    private val editLandscapeController: EditLandscapeController
    private val actionModeController: ActionModeController

    /**
     * Wires every controller event to this model's LiveData before any view attaches. The catalog
     * category and showcase listeners are set first, so nothing that loads after construction is
     * missed.
     */
    init {
        // Each published category list runs onItemsLoaded. A null list fails checkNotNull.
        catalog.categories.addListener { categories ->
            onItemsLoaded(checkNotNull(categories))
        }
        catalog.showcase.state.addListener(onShowcaseResourceUpdated)
        editLandscapeController = EditLandscapeController()
        // A renamed landscape only affects user landscapes, so only the "author" category is
        // reloaded.
        editLandscapeController.renamedLandscapeEvent.add(fromLambda { _: String? -> reloadAuthor() })
        editLandscapeController.activityRequestEvent.addListener { command ->
            val copy = checkNotNull(command).copy()
            copy.code = mapPhotoNavigationCode(copy.code)
            navigationCommand.setValue(copy)
        }
        editLandscapeController.getPermissionRequestEvent().addListener { request ->
            val copy = checkNotNull(request).copy()
            copy.requestCode = mapPermissionCode(copy.requestCode)
            permissionRequest.setValue(copy)
        }
        editLandscapeController.getSnackbarEvent().addListener { message ->
            messageState.setValue(message)
        }
        // The edit result's title and subtitle go into a CreateLandscapeResult. A null edit result
        // reaches handleCreateLandscapeResult as null, where checkNotNull throws.
        editLandscapeController.getEditResultEvent().addListener { r -> handleCreateLandscapeResult(r?.let { CreateLandscapeResult(it.title, it.subtitle) }) }
        editLandscapeController.permissionGrantedEvent.addListener {
            onStorageReady()
        }
        // The import controller reports into the same progress and message streams the view
        // already observes, so no separate observers are needed.
        importController.setProgressLiveData(progressState)
        importController.importedUri.observeForever(importUriObserver)
        importController.setMessageLiveData(messageState)
        importController.setOnSaveLandscapeRequest {
            actionListener?.invoke(StoragePermissionWizard.WizardMode.SAVE_LANDSCAPE)
        }
        storageController.setProgressViewState(progressState)
        // Finishing a storage migration is treated like a granted storage permission and reloads
        // the user categories.
        storageController.migrationEvent.add(fromLambda { _: Any? -> onStorageMigrationFinished() })
        actionModeController = ActionModeController()
        actionModeController.activityRequestEvent.addListener { command ->
            val copy = checkNotNull(command).copy()
            // Action mode requests are mapped with mapActionModeCode; any code other than 1 or 2
            // throws an Error.
            copy.code = mapActionModeCode(copy.code)
            navigationCommand.setValue(copy)
        }
        // Any dispatched item that is marked selected updates the screen title, including items
        // changed by selection, unlock or action mode.
        itemChangeEvent.addListener { event ->
            if (event != null) {
                val item = event.item
                if (item.isSelected) {
                    updateTitle(item)
                }
            }
        }
    }

    /**
     * Read-only view of the params. The location manager listener changes its landscapeId
     * directly.
     */
    val params: LandscapeOrganizerParams
        get() = _landscapeOrganizerParams

    /**
     * Handles the file picker result that onBrowseClick requested with code 4. It imports
     * landscape files, opens other files in the sky editor, and shows a message when the file's
     * name or type cannot be resolved.
     */
    private fun onBrowseFileResult(resultCode: Int, intent: Intent?) {
        // Only resultCode 10 counts as a chosen file; every other code ends here without a
        // message.
        if (resultCode != 10) {
            // file wasn't chosen
            return
        }

        if (intent == null || intent.data == null) {
            // no file was chosen
            return
        }

        val uri = checkNotNull(intent.data)
        Log.info("LandscapeOrganizerViewModel", "onBrowseFileResult: $uri")
        val application = getApplication<Application>()
        val info = FileInfoResolver.resolve(application, uri)
        if (info == null) {
            // can't find file name or type
            val message = MessageInfo(Localization.translate("Landscape file must have an .yla or image extension?"), false)
            messageState.setValue(message)
            return
        }

        if (info.isLandscapeFile) {
            importController.importLandscape(uri)
            return
        }

        // Any resolvable file that is not a landscape file goes to the sky editor, with both flags
        // false.
        editLandscapeController.openInSkyEditor(uri, false, false)
    }

    /**
     * Opens the landscape card for an item by posting navigation code 16, which onActivityResult
     * routes back to onLandscapeCardResult. The bundle carries the location id, its name ("" when
     * null), forLocation, the item, bindingProp and an optional comment id to reply to.
     */
    private fun launchLandscapeEditor(item: LandscapeViewItem, commentId: String? = null) {
        val bundle = BundleFactory.create(
                params.locationInfo.id
                , params.locationInfo.getName() ?: "", params.forLocation,
                item, false, bindingProp, commentId)
        val command = IntentParams()
        command.code = 16
        command.target = bundle
        navigationCommand.setValue(command)
    }

    /**
     * Runs for every catalog category state before the view sees it. The first state after
     * onStorageReady completes the restore. When a placeholder is selected and the reloaded
     * category contains params.landscapeId, that item goes to selectLandscapeIfEmpty.
     */
    private fun onCategoryStateChanged(state: CategoryReloadState) {
        if (restoring) {
            // A restore reloads categories, so the list must exist at this point; checkNotNull
            // throws otherwise.
            onRestoringFinished(checkNotNull(catalog.categories.value))
        }
        val selectedItem = selectedLandscape.value
        if (selectedItem != null && selectedItem.isPlaceholder) {
            val landscapeId = params.landscapeId ?: return
            val category = catalog.findCategory(state.categoryId) ?: return
            val item = category.items.firstOrNull { it.landscapeId == landscapeId } ?: return
            selectLandscapeIfEmpty(item)
        }
    }

    /**
     * Opens the card with the comment to reply to. commentOpened is then saved in
     * onSaveInstanceState, so a restored view does not open it again.
     */
    private fun launchPendingLandscapeFromReply(replyParams: ReplyToCommentParams) {
        launchLandscapeEditor(replyParams.viewItem, replyParams.commentId)
        commentOpened = true
    }

    /**
     * Posts the first scroll to the cell found by onItemsLoaded. The scroll is vertical only when
     * a target landscape was requested. For example, category 2 and item 5 give
     * GridCell(categories[2].id, 5). When either index is -1, nothing is posted and scrollPending
     * stays true, so the category state mediator can still scroll later.
     */
    private fun performScrollAfterItemLoad(categoryNumber: Int, itemNumber: Int) {
        val verticalScroll = params.targetLandscapeId != null
        Log.info("LandscapeOrganizerViewModel", "performScrollAfterItemLoad: scroll to cat=" + categoryNumber + ", pos=" + itemNumber + ", verticalScroll=" + verticalScroll)
        if (categoryNumber <= -1 || itemNumber <= -1) return
        scrollPending = false
        val data = getCategories().value
        val targetCategoryId = data?.get(categoryNumber)?.id ?: return
        val gridCell = GridCell(targetCategoryId, itemNumber)
        gridCell.verticalScroll = verticalScroll
        gridCell.smoothScroll = params.smoothScroll
        // postValue is used here, while the mediator path uses setValue for the same LiveData.
        scrollRequest.postValue(gridCell)
    }

    private fun clearModeState() {
        modeState.setValue(null)
    }

    /**
     * Finds the item's category and its position by landscape id with two linear scans, then
     * requests a highlighted, horizontal scroll to it. It throws if the categories have not
     * loaded. If the category is missing it only logs. If the item is not in the category,
     * itemIndex stays -1 and is still posted.
     */
    private fun scrollToLandscapeItem(viewItem: LandscapeViewItem) {
        val categories = catalog.categories.value ?: throw IllegalStateException("Required value was null.")
        var categoryIndex = -1
        for (i in categories.indices) {
            val categoryItem: CategoryViewItem = categories[i]
            if (categoryItem.id == viewItem.categoryId) {
                categoryIndex = i
                break
            }
        }

        if (categoryIndex == -1) {
            Log.info("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category " + viewItem.categoryId)
            return
        }

        var itemIndex = -1
        val viewItems = categories[categoryIndex].items
        for (i in viewItems.indices) {
            val currentItem = viewItems[i]
            if (currentItem.landscapeId == viewItem.landscapeId) {
                itemIndex = i
                break
            }
        }

        val gridCell = GridCell(viewItem.categoryId, itemIndex).apply {
            verticalScroll = false
            highlight = true
        }
        scrollRequest.setValue(gridCell)
    }

    /**
     * Does nothing when no timer is running. Otherwise it stops the timer, removes its tick
     * listeners and clears the field, so onShowFragment and onDestroyFragment can call it freely.
     */
    private fun cancelDisposeTimer() {
        val timer = disposeTimer ?: return
        Log.info("LandscapeOrganizerViewModel", "cancelDisposeTimer")
        timer.stop()
        timer.onTick.removeAll()
        disposeTimer = null
    }

    /**
     * Builds the result for the host and posts it on resultState. It records the last geo location
     * id in location mode and sets isGlobal only when picking for a location rather than browsing.
     * It copies the id, name, unlock flag and modified flag. needsReload is raised when the target
     * was "#random" or hasAuthorConflict reports one. For a null selection, id and name are null
     * and isUnlocked is false.
     */
    private fun publishResult(selection: LandscapeSelection?, resultCode: Int) {
        val extras = LandscapeExtras()
        if (params.forLocation) {
            val locationId = getLocationManager().geoLocation.locationId
            if (locationId != null) {
                val resolvedId = getLocationManager().resolveId(locationId)
                HudOptions.setLastGeoLocationId(resolvedId)
            }
        }
        if (params.forLocation && !params.isBrowseOnly) {
            extras.isGlobal = bindingProp == 1
        }

        val landscapeId = selection?.landscapeId
        extras.landscapeId = landscapeId
        extras.landscapeName = selection?.name
        extras.isModified = modified
        extras.isUnlocked = selection?.isUnlocked ?: false
        extras.isDiscovery = editLandscapeController.isShowDiscoveryHint()
        if ("#random" == params.targetLandscapeId) extras.needsReload = true
        if (landscapeId != null && hasAuthorConflict(landscapeId)) extras.needsReload = true
        Log.info("LandscapeOrganizerViewModel", "setResult: " + landscapeId + ", modified=" + modified + ", unlocked=" + extras.isUnlocked)
        extras.resultCode = resultCode
        resultState.setValue(extras)
    }

    /**
     * Shows the discovery hint only when the edit controller wants it and the mode is not already
     * active, so the same state is not posted twice.
     */
    private fun showDiscoveryIfNeeded() {
        if (!editLandscapeController.isShowDiscoveryHint()) return
        val state = modeState.value
        if (state != null && state.active) return
        modeState.setValue(ToggleState(true))
    }

    /**
     * Selects the landscape named in params when the screen shows, without waiting for the
     * categories to load. It returns early in browse-only mode, and it only refreshes options when
     * that landscape is already selected.
     */
    private fun loadSelectedLandscape() {
        if (params.isBrowseOnly) return
        val landscapeId = params.landscapeId ?: return
        val currentItem = selectedLandscape.value
        if (currentItem != null && currentItem.landscapeId == landscapeId) {
            updateOptionsState()
            return
        }
        val info = LandscapeInfoCollection.get(landscapeId)
        // Remote, native and "#random" ids are resolved without local info; every other id counts
        // as a local landscape.
        val isSpecial = LandscapeInfo.isRemote(landscapeId) or LandscapeInfo.isNative(landscapeId) or (landscapeId == "#random")
        val isLocal = !isSpecial
        // A local landscape without info or a manifest cannot be shown yet, so a placeholder
        // stands in for it.
        if (isLocal && (info == null || !info.hasManifest)) {
            selectPlaceholderLandscape(landscapeId)
            return
        }
        var item = LandscapeViewItem("", landscapeId)
        if (landscapeId == "#random") {
            // Resolves "#random" to the catalog's random item; when none exists, nothing is
            // selected.
            item = catalog.randomItem ?: return
        } else if (isLocal) {
            checkNotNull(info)
            val categoryId = catalog.findCategoryId(landscapeId)
            // A local landscape that no category contains yet also gets a placeholder.
            // onCategoryStateChanged and onItemsLoaded look for it again after reloads.
            if (categoryId == null) {
                selectPlaceholderLandscape(landscapeId)
                return
            }
            item = LandscapeViewItemFactory.create(categoryId, info)
        } else {
            // For remote and native ids the item is built from the id alone: shortId is the last
            // URI path segment, or the whole id when there is none.
            val lastPathSegment = Uri.parse(landscapeId).lastPathSegment
            item.shortId = lastPathSegment ?: landscapeId
            item.thumbnailUrl = if (LandscapeInfo.isRemote(landscapeId)) {
                LandscapeUrls.buildThumbUrl(checkNotNull(item.shortId))
            } else if (LandscapeInfo.isNative(landscapeId)) {
                NativeLandscapes.thumbnailUrl(landscapeId)
            } else {
                null
            }
        }
        // An item without a thumbnail is not selected at all, for example a random item with no
        // thumbnail URL.
        if (item.thumbnailUrl == null) return
        portraitEnabled.value = isPortrait
        // Assigned directly, so any previous selection is replaced. selectLandscapeIfEmpty then
        // only refreshes the options state.
        selectedLandscape.value = item
        selectLandscapeIfEmpty(item)
    }

    /**
     * Reports whether the published id and the stored selection differ in being user ("author")
     * landscapes. It is true when exactly one of them is found in the author category, or when the
     * published id is an author landscape and no selection is stored. For example, an author id
     * "a" with a stored non-author id "b" returns true, and two author ids return false.
     */
    private fun hasAuthorConflict(lastKey: String): Boolean {
        val lastLandscape = catalog.findItem("author", lastKey)
        if (lastLandscape != null && selectionStore.text == null) return true
        val selectedLandscapeKey = selectionStore.text
        if (selectedLandscapeKey != null) {
            val selectedLandscape = catalog.findItem("author", selectedLandscapeKey)
            if (selectedLandscape != null && lastLandscape == null) return true
            if (selectedLandscape == null && lastLandscape != null) return true
        }
        return false
    }

    /**
     * Resolves a selection to a catalog item; the "random" category maps to the catalog's random
     * item. The item is applied only when nothing is selected yet, and the portrait flag is
     * recomputed only when an item was found.
     */
    private fun selectLandscape(selection: LandscapeSelection) {
        if (params.isBrowseOnly) return
        val item = if (selection.categoryId == "random") {
            catalog.randomItem
        } else {
            catalog.findItem(selection.categoryId, selection.landscapeId)
        }
        if (item != null) {
            selectLandscapeIfEmpty(item)
            portraitEnabled.value = isPortrait
        }
    }

    /**
     * Starts a PeriodicTimer with DISPOSE_DELAY_MS. Its tick, through DisposeTimerListener, makes
     * onDisposeTimeTick post to disposeTick. onShowFragment cancels it, so only a long stay in the
     * background fires it.
     */
    private fun startDisposeTimer() {
        Log.info("LandscapeOrganizerViewModel", "startDisposeTimer: ...")
        val timer = PeriodicTimer(DISPOSE_DELAY_MS, 1)
        val listener = DisposeTimerListener()
        timer.onTick.add(listener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * Builds a fresh, closed and enabled menu. The camera and photo entries follow params, and the
     * open-file entry needs SDK 19 or higher plus an app that can handle the open-file intent.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun createMenuState(): DisplayFlags {
        val state = DisplayFlags()
        state.isEnabled = true
        state.isOpen = false
        state.isCameraVisible = params.isCameraVisible
        state.isPhotoBrowseVisible = params.isPhotoBrowseVisible
        if (Build.VERSION.SDK_INT >= 19) {
            state.isOpenFileVisible = DeviceUtils.isIntentResolvable(getApplication<Application>(), IntentFactory.getOpenFileIntent())
        } else {
            state.isOpenFileVisible = false
        }
        return state
    }

    private fun onDisposeTimeTick() {
        Log.info("LandscapeOrganizerViewModel", "onDisposeTimeTick")
        disposeTick.setValue(true)
    }

    /**
     * Sets the item only when no landscape is selected, but always rebuilds the options menu for
     * whatever is selected.
     */
    private fun selectLandscapeIfEmpty(item: LandscapeViewItem) {
        if (selectedLandscape.value == null) {
            selectedLandscape.value = item
        }
        updateOptionsState()
    }

    private fun selectPlaceholderLandscape(landscapeId: String) {
        val wizardLandscape = LandscapeViewItem("", landscapeId)
        wizardLandscape.isPlaceholder = true
        selectedLandscape.value = wizardLandscape
        portraitEnabled.value = isPortrait
        optionsStateEvent.value = ActionModeState(false)
    }

    /**
     * The single path by which a choice becomes a result. A non-null selection first updates the
     * selected flags, the item's new or unlocked state and selectedLandscape, and then the result
     * is published. A null selection, used for back (11) and install (12), only publishes.
     */
    private fun applySelectionAndPublish(selection: LandscapeSelection?, resultCode: Int) {
        if (selection != null) {
            updateLandscapeInfo(selection)
            updateItemState(selection)
            selectLandscape(selection)
        }
        publishResult(selection, resultCode)
    }

    /**
     * Moves the selected flag from the previously selected item to the new one. It then marks the
     * landscape's info as no longer new and persists both the info and the collection. Missing
     * info is only logged, after the flags have already changed.
     */
    private fun updateLandscapeInfo(selection: LandscapeSelection?) {
        if (selection == null) return
        val landscapeInfo = LandscapeInfoCollection.get(selection.landscapeId)
        val lastSelectedLandscapeId = params.landscapeId
        val currentLandscapeId = selection.landscapeId
        // The old item is deselected before the new one is selected because onItemSelectionChanged
        // overwrites selectionStore. In this order the store ends up holding the new id.
        if (lastSelectedLandscapeId != null && lastSelectedLandscapeId != currentLandscapeId) {
            val lastSelectedItem = catalog.findItemById(lastSelectedLandscapeId) { viewItem -> viewItem.isSelected }
            if (lastSelectedItem != null) {
                onItemSelectionChanged(lastSelectedItem.categoryId, lastSelectedItem.landscapeId, false)
            }
        }
        onItemSelectionChanged(selection.categoryId, selection.landscapeId, true)
        if (landscapeInfo == null) {
            Log.warn("landscapeInfo is null")
            return
        }
        landscapeInfo.isNew = false
        landscapeInfo.apply()
        LandscapeInfoCollection.apply()
    }

    /**
     * Rebuilds the options menu for the selected item. The surprise entry (id 2) appears only when
     * the location's current landscape equals params.landscapeId and its manifest lists surprise
     * children. Ids 16 and 1 are always listed, with 16 disabled for author items. Native or
     * remote landscapes add 256. Author items add 65536 and 268435456, add 1048576 when the
     * manifest wants sky, and add 16777216 when the sky was auto-masked. That last flag also
     * enables and retitles 268435456. onOptionsItemSelected handles 1, 256, 65536, 1048576,
     * 16777216 and 268435456.
     */
    private fun updateOptionsState() {
        val item = selectedLandscape.value ?: return
        val state = ActionModeState(true)
        val locationId = params.locationInfo.id
        val landscapeId = getLocationManager().getLocationLandscapeId(locationId)
        if (landscapeId == params.landscapeId) {
            val info = LandscapeInfoCollection.get(landscapeId)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        state.itemIds.add(2)
                        state.enabledStates.put(2, true)
                    }
                }
            }
        }
        val isAuthor = item.categoryId == "author"
        state.itemIds.add(16)
        state.enabledStates.put(16, !isAuthor)
        state.itemIds.add(1)
        state.enabledStates.put(1, true)
        if (LandscapeInfo.isNative(item.landscapeId) || LandscapeInfo.isRemote(item.landscapeId)) {
            state.itemIds.add(256)
            state.enabledStates.put(256, true)
        }
        if (isAuthor) {
            state.itemIds.add(65536)
            var wasSkyAutoMasked = false
            val info = item.landscapeInfo
            if (info != null) {
                if (info.defaultView.manifest.wantSky) {
                    state.itemIds.add(1048576)
                }
                wasSkyAutoMasked = info.defaultView.manifest.wasSkyAutoMasked
                if (wasSkyAutoMasked) {
                    state.itemIds.add(16777216)
                    state.enabledStates.put(16777216, true)
                }
            }
            state.itemIds.add(268435456)
            if (wasSkyAutoMasked) {
                state.titles.put(268435456, Localization.translate("Cut the sky yourself"))
                state.enabledStates.put(268435456, true)
            }
        }
        Log.info("LandscapeOrganizerViewModel", "updateOptionsState: state=\$" + state + " landscapeId=" + params.landscapeId)
        optionsStateEvent.value = state
    }

    private fun updateSelectionStore(params: LandscapeOrganizerParams) {
        selectionStore.text = params.landscapeId
    }

    private fun getStorageOptions() = AppGlobals.options

    /**
     * Applies a selection's new or unlocked state. If either is set, it clears isNew on the
     * selection, unlocks the item in the catalog when needed, and dispatches a change for that
     * item. Otherwise, a category flagged as checked has the flag cleared, gets an item reload
     * request, and is updated in the showcase. A category missing from categoryMap stops here.
     */
    private fun updateItemState(selection: LandscapeSelection) {
        var changed = false
        if (selection.isNew || selection.isUnlocked) {
            selection.isNew = false
            if (selection.isUnlocked) {
                catalog.unlockItem(selection.categoryId, selection.landscapeId)
            }
            changed = true
        }
        val category = catalog.categoryMap[selection.categoryId] ?: return
        if (!changed) {
            if (!category.checked) return
            category.checked = false
            val state = CategoryReloadState(category.id)
            state.updateItems = true
            categoryState.setValue(state)
            catalog.showcase.updateCategory(category)
            return
        }
        // Reached only when the selection changed the item, and the item is looked up by landscape
        // id in its category.
        val index = category.items.indexOfFirst { it.landscapeId == selection.landscapeId }
        val item = category.items[index]
        itemChangeEvent.dispatch(ActionModeItem.create(index, item))
    }

    /**
     * Sets or clears the selected flag on one item and tells the views through itemChangeEvent.
     * selectionStore is updated before the lookup, so it changes even when the category or item is
     * not found.
     */
    private fun onItemSelectionChanged(name: String, id: String,
                                       selected: Boolean) {
        Log.debug("LandscapeOrganizerViewModel", "onItemSelectionChanged: cat=" + name + ", lid=" + id + " selected " + selected)
        selectionStore.text = if (selected) id else null
        val category = catalog.findCategory(name) ?: return
        val item = category.items.firstOrNull { it.landscapeId == id } ?: return
        item.isSelected = selected
        val index = category.items.indexOf(item)
        val actionModeItem = ActionModeItem.create(index, item)
        itemChangeEvent.dispatch(actionModeItem)
    }

    /**
     * Enabled items show their own title, or "" when it is null. Disabled items show a translated
     * "Random landscape" in the "random" category and a translated "Landscape" elsewhere.
     */
    private fun updateTitle(item: LandscapeViewItem) {
        val title = if (item.enabled) {
            item.title ?: ""
        } else if ("random" == item.categoryId) {
            Localization.translate("Random landscape")
        } else {
            Localization.translate("Landscape")
        }
        titleEvent.value = title
    }

    /**
     * Runs on each published category list. It hides non-native categories until thumbnails load
     * when there is no specific selection. It marks the selected item, finds the scroll target,
     * and updates the progress, content state, initial scroll, selection and title.
     */
    private fun onItemsLoaded(categoryArrayList: List<CategoryViewItem>) {
        val startMs = System.currentTimeMillis()
        Log.info("LandscapeOrganizerViewModel", "onItemsLoaded: categories count " + categoryArrayList.size)
        val selectedItemId = selectionStore.text
        // With no stored id or a special one, non-native categories stay hidden until
        // onThumbnailLoadingFinished makes them visible.
        if (selectedItemId == null || LandscapeIds.isSpecial(selectedItemId)) {
            for (category in categoryArrayList) {
                if ("native" != category.id) {
                    category.visible = thumbnailsLoaded
                }
            }
        }
        var found = false
        var categoryNumber = -1
        var itemNumber = -1
        var selectedItem: LandscapeViewItem? = null
        for (i in categoryArrayList.indices) {
            val category = categoryArrayList[i]
            for (j in category.items.indices) {
                val lvi = category.items[j]
                // With no stored selection, premium items count as selected; otherwise only the
                // item with the stored id does. Without a target id the scan stops at the first
                // selected item. With a target id it goes on until the target is found and records
                // its indices. Example: target "t" at category 0, item 4 gives categoryNumber 0
                // and itemNumber 4, and items after it keep their old flags.
                val isSelected = (selectedItemId == null && lvi.premium) || (selectedItemId != null && selectedItemId == lvi.landscapeId)
                lvi.isSelected = isSelected
                if (isSelected) {
                    selectedItem = lvi
                    if (params.targetLandscapeId == null) {
                        found = true
                    }
                }
                val targetLandscapeId = params.targetLandscapeId
                if (targetLandscapeId != null && targetLandscapeId == lvi.landscapeId) {
                    itemNumber = j
                    categoryNumber = i
                    found = true
                }
                if (found) break
            }
            if (found) break
        }

        if (DebugFlags.debug) for (category in categoryArrayList) {
            Log.debug("LandscapeOrganizerViewModel", "onItemsLoaded: category=" + category.id + ", loaded=" + !category.isLoading + ", item count=" + category.items.size)
        }

        val categoryMap = checkNotNull(catalog.categoryMap)
        actionModeController.setCategoryMap(categoryMap)
        // The "native" category must exist; checkNotNull throws otherwise. In landscape
        // orientation it becomes wide.
        val nativeCategory = checkNotNull(categoryMap["native"])
        nativeCategory.isWide = !isPortrait
        Log.info("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in " + (System.currentTimeMillis() - startMs) + " ms")
        itemsLoaded.setValue(true)
        // While an import is running the progress overlay stays up with a wait message instead of
        // being hidden.
        if (!ImportController.isRunning()) {
            progressState.postValue(MessageOptions.HIDDEN)
        } else {
            progressState.postValue(MessageOptions(true, "Please wait..."))
        }
        val originalContentState = catalog.showcase.state.value
        // Same mapping as onShowcaseResourceUpdated, but posted, because this runs from the
        // catalog's listener.
        val dispatchState = if (originalContentState.isLoading()) DisplayMode.loading() else if (originalContentState.isError()) DisplayMode.error() else DisplayMode.content()
        contentState.postValue(dispatchState)
        if (!restoring && scrollPending) {
            performScrollAfterItemLoad(categoryNumber, itemNumber)
        }
        val currentItem = selectedLandscape.value
        val placeholderSelected = currentItem?.isPlaceholder ?: true
        // Used when nothing or only a placeholder is selected. An item found in the scan goes to
        // selectLandscapeIfEmpty, unless its category still holds a placeholder item.
        if (selectedItem != null && placeholderSelected) {
            val selectedCategory: CategoryViewItem? = categoryArrayList.firstOrNull { it.id == selectedItem.categoryId }
            if (selectedCategory?.items?.firstOrNull { it.isPlaceholder } == null) {
                selectLandscapeIfEmpty(selectedItem)
            }
        }
        if (selectedItem != null) {
            updateTitle(selectedItem)
        }
        Log.info("LandscapeOrganizerViewModel", "onItemsLoaded: finished in " + (System.currentTimeMillis() - startMs) + " ms")
    }

    private fun reloadAuthor() {
        catalog.reloadCategory("author")
    }

    private fun getLocationManager() = HostController.getInstance().getLocationManager()

    /**
     * Ends a restore. It shows how many user landscapes were found, hides the restore progress,
     * and scrolls to the author category when it has items. restoring is cleared last, so only the
     * first category state after onStorageReady gets here.
     */
    private fun onRestoringFinished(items: List<CategoryViewItem>) {
        Log.info("LandscapeOrganizerViewModel", "onRestoringFinished:")
        val authorCategory = items
                .firstOrNull { category -> "author" == category.id }
        var message = Localization.translate("Your landscapes restored")
        val hasLandscapes = authorCategory != null && !authorCategory.items.isEmpty()
        if (!hasLandscapes) {
            message = Localization.translate("No landscapes found")
        }
        messageState.postValue(MessageInfo(message, true))
        restoreInProgress.postValue(false)
        if (hasLandscapes) {
            val index = items.indexOf(authorCategory)
            scrollIndex.postValue(index)
        }
        restoring = false
    }

    /**
     * A created or edited landscape is published as a selection in the "author" category with code
     * 10, and modified is set. checkNotNull throws for a null result or a result without a
     * landscape id.
     */
    private fun handleCreateLandscapeResult(result: CreateLandscapeResult?) {
        checkNotNull(result)
        modified = true
        val landscapeId = checkNotNull(result.landscapeId)
        val landscapeName = result.landscapeName
        applySelectionAndPublish(LandscapeSelection(landscapeId, "author", landscapeName), 10)
    }

    /**
     * Read on every access from the current configuration, so it follows rotation without being
     * stored.
     */
    private val isPortrait: Boolean
        get() = getApplication<Application>().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Handles the folder picker result. It goes on only with code 10 and a returned URI, points
     * landscape storage at that URI, and reloads the user categories.
     */
    private fun storagePermissionResult(resultCode: Int, data: Intent?) {
        if (resultCode != 10) return
        if (data?.data == null) return
        val uri = checkNotNull(data.data)
        AppGlobals.landscapeStorage.initializeWithUri(uri)
        onStorageReady()
    }

    private fun onStorageMigrationFinished() {
        onStorageReady()
    }

    // maps action mode request codes to navigation codes
    private fun mapActionModeCode(code: Int): Int {
        return when (code) {
            1 -> 6
            2 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    // maps controller permission codes to request codes
    private fun mapPermissionCode(code: Int): Int {
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 124
    }

    // maps photo controller request codes to navigation codes
    private fun mapPhotoNavigationCode(code: Int): Int {
        return when (code) {
            1 -> 2
            2 -> 3
            3 -> 9
            4 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    /**
     * restoring is set before the reloads start, so the first category state they produce ends the
     * restore in onCategoryStateChanged.
     */
    private fun onStorageReady() {
        restoring = true
        catalog.reloadCategory("author")
        catalog.reloadCategory("recent")
    }

    /**
     * Pushes new params into the catalog and both controllers; it does not touch selectionStore.
     */
    private fun applyParams(params: LandscapeOrganizerParams) {
        catalog.setParams(params)
        editLandscapeController.setOrganizerParams(params)
        actionModeController.setCurrentLandscapeId(params.landscapeId)
    }

    /**
     * Asks the view to open a file picker with code 4; onActivityResult hands the result to
     * onBrowseFileResult.
     */
    fun onBrowseClick() {
        Log.info("LandscapeOrganizerViewModel", "onBrowseClick")
        val params = IntentParams()
        params.code = 4
        navigationCommand.setValue(params)
    }

    /**
     * Removes the location listener that onViewCreated added and deactivates an active mode, so
     * the next view starts without it.
     */
    fun onViewDestroyed() {
        Log.info("LandscapeOrganizerViewModel", "onViewDestroyed")
        viewCount--
        getLocationManager().onChange.removeListener(onLocationManagerChange)
        val state = getModeState().value
        if (state != null && state.active) {
            modeState.setValue(ToggleState(false))
        }
    }

    fun onDiscoveryResume() {
        showDiscoveryIfNeeded()
    }

    /**
     * Opening the camera while the discovery hint is shown clears the hint and logs the discovery
     * event before opening.
     */
    fun onCameraClick() {
        if (editLandscapeController.isShowDiscoveryHint()) {
            clearModeState()
            Analytics.logEvent("lo_discovery_open_camera", null)
        }
        editLandscapeController.onOpenCamera()
    }

    fun onPhotoTaken(photoFileUri: Uri) {
        editLandscapeController.onPhotoTaken(photoFileUri)
    }

    /**
     * Reapplies orientation-dependent state. The portrait flag also requires that the screen is
     * not browse-only. A non-empty author category is always asked to reload its items. The native
     * category reloads only when its wide flag actually flips, and in that case an active mode is
     * posted again.
     */
    fun onConfigurationChanged() {
        Log.info("LandscapeOrganizerViewModel", "onConfigurationChanged")
        val newPortraitEnabled = isPortrait && !params.isBrowseOnly
        portraitEnabled.value = newPortraitEnabled

        val categoryMap = catalog.categoryMap
        val authorCategory = categoryMap["author"]
        val hasAuthorItems = authorCategory != null && authorCategory.items.isNotEmpty()
        if (hasAuthorItems) {
            val authorState = CategoryReloadState("author")
            authorState.updateItems = true
            categoryState.setValue(authorState)
        }
        val isWide = !isPortrait
        val category = checkNotNull(categoryMap["native"])
        if (category.isWide == isWide) {
            return
        }
        category.isWide = isWide
        val loadingState = CategoryReloadState(category.id)
        loadingState.updateItems = true
        categoryState.setValue(loadingState)
        val selectionModeEnabled = modeState.value
        if (selectionModeEnabled != null && selectionModeEnabled.active) {
            modeState.setValue(ToggleState(true))
        }
    }

    /**
     * shows landscape editor with selected landscape
     */
    fun onCoverClick() {
        Log.info("LandscapeOrganizerViewModel", "onCoverClick:")
        if (actionModeController.getActionModeStateEvent().value.started) {
            actionModeController.exitActionMode()
            return
        }
        var coverItem = selectedLandscape.value ?: return
        if (coverItem.isPlaceholder) return
        if ("random" == coverItem.categoryId) {
            coverItem = checkNotNull(catalog.randomItem)
        }
        launchLandscapeEditor(coverItem, null)
    }

    fun onHideSelectionMode() {
        modeState.setValue(ToggleState(false))
    }

    fun onPlaceholderClick() {
        actionModeController.cancelActionMode()
    }

    fun onCancelSelectionClick() {
        actionModeController.clearSelection()
    }

    /**
     * Must run on the thread ThreadGuard expects; it stops a pending dispose timer.
     */
    fun onDestroyFragment() {
        Log.info("LandscapeOrganizerViewModel", "onDestroyFragment")
        ThreadGuard.check()
        cancelDisposeTimer()
    }

    /**
     * Builds the edit controller's request with its code mapped to 124.
     */
    fun createPermissionRequest(): PermissionRequest {
        val request = editLandscapeController.createPermissionRequest()
        request.requestCode = mapPermissionCode(request.requestCode)
        return request
    }

    fun onBrowseForPhoto() {
        if (editLandscapeController.isShowDiscoveryHint()) {
            clearModeState()
            Analytics.logEvent("lo_discovery_browse_for_photo", null)
        }
        editLandscapeController.onBrowseForPhoto()
    }

    /**
     * Requests write access with code 123. The handler reloads the user categories only when the
     * first grant result is 0, which is PackageManager.PERMISSION_GRANTED. Empty results, for
     * example from a cancelled request, do nothing.
     */
    fun createStoragePermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"))
        request.requestCode = 123
        request.tag = Localization.translate("A permission required to open files")
        request.handler = object : PermissionResultListener {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) return
                if (grantResults[0] != 0) return
                onStorageReady()
            }
        }
        return request
    }

    /**
     * While the fragment is hidden, the dispose timer counts down; onShowFragment cancels it.
     */
    fun onHideFragment() {
        Log.info("LandscapeOrganizerViewModel", "onHideFragment")
        ThreadGuard.check()
        startDisposeTimer()
    }

    fun onStart() {}

    fun getActionModeController(): ActionModeController {
        return actionModeController
    }

    fun getActionModeState(): ObservableValue<ActionModeState> {
        return actionModeController.getActionModeStateEvent()
    }

    /**
     * Closes the picker with code 12 and no selection, then dismisses the install dialog.
     */
    fun onInstallFullVersionClick() {
        Log.info("LandscapeOrganizerViewModel", "onInstallFullVersionClick:")
        applySelectionAndPublish(null, 12)
        installDialogState.setValue(DialogModel(false))
    }

    /**
     * The order matters: params must be assigned before applyParams reads them and before the
     * selection store is seeded with params.landscapeId.
     */
    fun setParamsFromArguments(arguments: Bundle) {
        _landscapeOrganizerParams = LandscapeOrganizerParams.fromBundle(arguments)
        applyParams(_landscapeOrganizerParams)
        updateSelectionStore(_landscapeOrganizerParams)
    }

    fun getNavigationCommand(): LiveData<IntentParams> {
        return navigationCommand
    }

    /**
     * Only deletable items are handed back to the catalog when dismissed.
     */
    fun onItemDismissed(item: LandscapeViewItem) {
        if (item.isDeletable) {
            catalog.loadPendingItem(item)
        }
    }

    /**
     * item cover click processing
     */
    fun onItemClick(position: Int, item: LandscapeViewItem) {
        Log.info("LandscapeOrganizerViewModel", "onItemClick: $item")
        if (getActionModeState().value.started) {
            actionModeController.onSelectItem(position, item)
            return
        }

        val licenseManager = LicenseManager.getLicense()
        val showDialog = item.isPremium && !licenseManager.isFullVersion()
        val directSelection = Features.directSelection
        if (directSelection && showDialog) {
            installDialogState.setValue(LandscapeListEntry(true, item.landscapeId))
            return
        }

        if (!directSelection) {
            var target = item
            if ("random" == item.categoryId) {
                target = checkNotNull(catalog.randomItem)
            }
            launchLandscapeEditor(target, null)
        } else {
            applySelectionAndPublish(LandscapeSelection.fromItem(item), 10)
        }
    }

    fun getItemsLoaded(): LiveData<Boolean> {
        return itemsLoaded
    }

    fun getScrollRequest(): LiveData<GridCell> {
        return scrollRequest
    }

    fun getScrollIndex(): LiveData<Int> {
        return scrollIndex
    }

    /**
     * Handles what the landscape card returned through onActivityResult. Code 11 is ignored before
     * anything else. bindingProp is then updated from the extras. Code 12 stops, 13 reloads
     * author, 14 forwards the surprise id, and empty extras stop. An unlocked flag goes to
     * onLandscapeUnlocked; any other item is scrolled to and published with code 10.
     */
    fun onLandscapeCardResult(result: ActivityResultData) {
        val resultCode = result.resultCode
        Log.info("LandscapeOrganizerViewModel", "onLandscapeCardResult: $resultCode")
        if (resultCode == 11) {
            return
        }

        if (result.extras.has("bindingPropItem")) {
            bindingProp = result.extras.getInt("bindingPropItem")
        }
        when (resultCode) {
            12 -> return
            13 -> {
                modified = true
                reloadAuthor()
                return
            }
            14 -> {
                val extras = LandscapeExtras()
                extras.resultCode = resultCode
                extras.surpriseId = result.extras.getString("extra_surprise_id")
                resultState.setValue(extras)
                return
            }
            else -> {}
        }

        if (result.extras.length() == 0) {
            return
        }

        if (result.extras.optBoolean("edited", false)) {
            modified = true
        }

        // A non-empty result must carry the item; checkNotNull throws otherwise. A "random" item
        // is replaced by the first item of the random category.
        var landscapeViewItem = checkNotNull(result.extras.opt("item")) as LandscapeViewItem
        if ("random" == landscapeViewItem.categoryId) {
            val randomCategory: CategoryViewItem = catalog.findCategory("random") ?: throw IllegalStateException("Required value was null.")
            landscapeViewItem = randomCategory.items[0]
        }

        if (result.extras.optBoolean("extra_landscape_unlocked", false)) {
            onLandscapeUnlocked(landscapeViewItem)
            return
        }

        scrollToLandscapeItem(landscapeViewItem)
        applySelectionAndPublish(LandscapeSelection.fromItem(landscapeViewItem), 10)
    }

    /**
     * Returns a new mediator on each call. It merges this model's reload requests, action mode
     * filter changes (marked isChanged) and the catalog's own category states. The catalog states
     * also finish a restore and can post the initial scroll when onItemsLoaded could not.
     */
    fun getCategoryState(): LiveData<CategoryReloadState> {
        val mediator = MediatorLiveData<CategoryReloadState>()
        mediator.addSource(categoryState) { state -> mediator.setValue(state) }
        mediator.addSource(actionModeController.getUiStateLiveData()) { filter -> mediator.setValue(CategoryReloadState(filter.categoryId).apply { isChanged = true }) }
        mediator.addSource(catalog.categoryState) { state ->
            onCategoryStateChanged(state)
            mediator.setValue(state)
            if (scrollPending) {
                val category = catalog.findCategory(state.categoryId)
                if (category != null) {
                    val itemIndex = category.items.indexOfFirst { it.isSelected }
                    var categoryIndex = -1
                    val categories = catalog.categories.value
                    if (categories != null) {
                        categoryIndex = categories.indexOfFirst { it.id == state.categoryId }
                    }
                    // Scrolls only once both the selected item and its category are found. Until
                    // then scrollPending stays true, and a later category state can try again.
                    if (itemIndex >= 0 && categoryIndex >= 0) {
                        scrollPending = false
                        val gridCell = GridCell(state.categoryId, itemIndex)
                        gridCell.verticalScroll = false
                        gridCell.smoothScroll = params.smoothScroll
                        scrollRequest.setValue(gridCell)
                    }
                }
            }
        }
        return mediator
    }

    fun getModeState(): LiveData<ToggleState?> {
        return modeState
    }

    fun onLandscapeEditedFromCategory(landscapeViewItem: LandscapeViewItem) {
        Log.info("LandscapeOrganizerViewModel", "onLandscapeEditedFromCategory:")
        catalog.reloadCategory(landscapeViewItem.categoryId)
    }

    fun getDialogState(): LiveData<DialogModel?> {
        return dialogState
    }

    fun onImportRequested() {
        importController.startImport()
    }

    fun getMenuState(): MutableLiveData<DisplayFlags?> {
        return menuState
    }

    /**
     * Same path as a direct card result: scroll to the item, then publish it with code 10.
     */
    fun onLandscapeChosen(landscapeItem: LandscapeViewItem) {
        scrollToLandscapeItem(landscapeItem)
        applySelectionAndPublish(LandscapeSelection.fromItem(landscapeItem), 10)
    }

    fun getDisposeTick(): LiveData<Boolean> {
        return disposeTick
    }

    /**
     * The isUnlocked flag makes updateItemState unlock the item in the catalog and makes
     * publishResult report it.
     */
    fun onLandscapeUnlocked(item: LandscapeViewItem) {
        Log.info("LandscapeOrganizerViewModel", "onLandscapeUnlocked: " + item.landscapeId)
        scrollToLandscapeItem(item)
        val selection = LandscapeSelection.fromItem(item)
        selection.isUnlocked = true
        applySelectionAndPublish(selection, 10)
    }

    fun getCategories(): EventValue<List<CategoryViewItem>> {
        return catalog.categories
    }

    /**
     * All items are removed from the first item's category. A null list is ignored; an empty list
     * makes first() throw.
     */
    fun onLandscapesDeletedFromCategory(list: List<LandscapeViewItem>?) {
        if (list == null) return
        Log.info("LandscapeOrganizerViewModel", "onLandscapesDeletedFromCategory: count=" + list.size)
        catalog.removeItems(list.first().categoryId, list)
    }

    /**
     * Asks the view to open a tutorial page with code 10. The page is chosen by the current
     * language code.
     */
    fun onCreatePhoto() {
        val command = IntentParams()
        command.uri = Uri.parse("http://app-vendor.example/tutorial/create_photo_landscape/" + Localization.toLanguageCode(Localization.language))
        command.code = 10
        navigationCommand.setValue(command)
    }

    /**
     * Drops every listener and observer that init and onViewCreated registered, disposes the
     * controllers and the catalog, cancels a running migration task, and stops the dispose timer.
     */
    override fun onCleared() {
        itemChangeEvent.removeAll()
        titleEvent.removeAll()
        optionsStateEvent.removeAll()
        selectedLandscape.removeAll()
        commandEvent.removeAll()
        editLandscapeController.disposeEvents()
        importController.importedUri.removeObserver(importUriObserver)
        actionModeController.dispose()
        catalog.showcase.state.removeListener(onShowcaseResourceUpdated)
        catalog.dispose()
        storageController.cancelTask()
        cancelDisposeTimer()
        countEvent.removeAll()
        getLocationManager().onChange.removeListener(onLocationManagerChange)
    }

    /**
     * item long click processing
     *
     * @return true if long click was processed
     */
    fun onItemLongClick(position: Int, viewItem: LandscapeViewItem): Boolean {
        val actionModeState = getActionModeState().value
        if (viewItem.selectable && !actionModeState.started) {
            actionModeController.startActionMode(position, viewItem)
            return true
        }
        return false
    }

    fun getCommandEvent(): EventDispatcher<ValueMap> {
        return commandEvent
    }

    /**
     * An open menu is closed in place. A closed or missing menu is rebuilt from createMenuState
     * and opened, and a highlighted active mode becomes pinned and unhighlighted.
     */
    fun onMenuToggle() {
        val state = menuState.value
        if (state != null && state.isOpen) {
            state.isOpen = false
            menuState.setValue(state)
            return
        }
        val newState = createMenuState()
        val currentModeState = getModeState().value
        if (currentModeState != null && currentModeState.active && currentModeState.highlighted) {
            currentModeState.highlighted = false
            currentModeState.pinned = true
            modeState.setValue(currentModeState)
        }
        newState.isOpen = true
        menuState.setValue(newState)
    }

    /**
     * During action mode this only leaves action mode. Otherwise it dispatches a bundle for the
     * category's full list. A category with more than 500 items is sent as an empty
     * CategoryViewItem with only its id and title; for example, 501 items send no items and 500
     * items send a deep copy.
     */
    fun onMoreClick(item: CategoryViewItem) {
        Log.info("LandscapeOrganizerViewModel", "onMoreClick: " + item)
        if (actionModeController.getActionModeStateEvent().value.started) {
            actionModeController.exitActionMode()
            return
        }

        val category = if (item.items.size > 500) CategoryViewItem(item.id, item.title) else item.deepCopy()
        val request = LocationBundleFactory.createLocationBundle(
                params.locationInfo.id
                , params.locationInfo.getName() ?: "", params.forLocation, category)
        commandEvent.dispatch(request)
    }

    fun getPermissionRequest(): LiveData<PermissionRequest> {
        return permissionRequest
    }

    /**
     * processes selected option action
     */
    fun onOptionsItemSelected(itemId: Int) {
        Log.info("LandscapeOrganizerViewModel", "onOptionsItemSelected: $itemId")
        val selectedItem: LandscapeViewItem = selectedLandscape.value ?: return
        when (itemId) {
            1, 256 -> launchLandscapeEditor(selectedItem, null)
            65536 -> editLandscapeController.onCropClick(selectedItem)
            1048576 -> editLandscapeController.onHorizonLevelClick(selectedItem)
            16777216 -> editLandscapeController.onOutlineClick(selectedItem)
            268435456 -> editLandscapeController.onSkyEditorClick(selectedItem)
        }
    }

    fun getProgressState(): LiveData<MessageOptions> {
        return progressState
    }

    /**
     * Restores user landscapes. With storage access, a missing app folder makes the storage forget
     * the folder and rerun the wizard. Otherwise a restore starts when the stored folder URI,
     * decoded and rewritten, equals the recommended import URI; any other folder asks the view for
     * code 13. Without access, an initialized app reruns the wizard. Otherwise an existing read
     * permission reloads at once and a missing one is requested.
     */
    fun onRestoreUserItemsClick() {
        Log.info("LandscapeOrganizerViewModel", "onRestoreUserItemsClick")
        val storage = AppGlobals.landscapeStorage
        if (storage.hasAccess()) {
            if (storage.ensureDir(LandscapeStorage.DirType.YOWINDOW) == null) {
                // wrong filesystem structure
                storage.forgetFolder()
                actionListener?.invoke(StoragePermissionWizard.WizardMode.RESTORATION)
                return
            }
            // Access was just confirmed, so the folder URI is expected to be stored; checkNotNull
            // throws if it is not.
            val storageUri = checkNotNull(getStorageOptions().getUri(StorageOptions.windowFolderKey))
            val uriString = storageUri.toString()
            val uriNoRoot = UrlDecoder.decode(uriString).replace("tree/primary:/document/primary:", "root/primary", false)
            val recommendedImportDir = Uri.parse(uriNoRoot)
            if (IntentFactory.getRecommendedImportUri(getApplication<Application>()) == recommendedImportDir) {
                importController.restoreFrom(storageUri)
                return
            }
            // no recommended dir selected so far
            val intentParams = IntentParams()
            intentParams.code = 13
            navigationCommand.setValue(intentParams)
            return
        }
        if (AppGlobals.initialized) {
            actionListener?.invoke(StoragePermissionWizard.WizardMode.RESTORATION)
            return
        }
        val application = getApplication<Application>()
        if (DeviceUtils.hasPermission(application, "android.permission.READ_EXTERNAL_STORAGE")) {
            onStorageReady()
        } else {
            val request = createStoragePermissionRequest()
            permissionRequest.setValue(request)
        }
    }

    fun getRestoreInProgress(): LiveData<Boolean> {
        return restoreInProgress
    }

    fun getResultState(): LiveData<LandscapeExtras> {
        return resultState
    }

    fun onRetryShowcaseLoad() {
        Log.info("LandscapeOrganizerViewModel", "onRetryShowcaseLoad")
        catalog.showcase.retry()
    }

    fun getContentState(): LiveData<DisplayMode> {
        return contentState
    }

    /**
     * The comment flag is saved next to the controllers' state so onViewCreated can restore all
     * three.
     */
    fun onSaveInstanceState(outState: Bundle) {
        editLandscapeController.onSaveInstanceState(outState)
        importController.saveState(outState)
        outState.putBoolean("comment_opened", commentOpened)
    }

    fun getMessageState(): LiveData<MessageInfo?> {
        return messageState
    }

    /**
     * Cancels the dispose timer. A "#random" landscape reloads the random category so a fresh item
     * can be drawn. Native items are refreshed, and a change is dispatched for each item whose
     * flags changed. Then the params landscape is selected again.
     */
    fun onShowFragment() {
        Log.info("LandscapeOrganizerViewModel", "onShowFragment")
        ThreadGuard.check()
        cancelDisposeTimer()
        if ("#random" == params.landscapeId) {
            catalog.reloadCategory("random")
        }
        val nativeCategory = catalog.findCategory("native")
        if (nativeCategory != null) {
            for ((i, viewItem) in nativeCategory.items.withIndex()) {
                if (NativeLandscapeRepository.updateViewItemFlags(viewItem)) {
                    val item = nativeCategory.items[i]
                    val actionModeItem = ActionModeItem.create(i, item)
                    itemChangeEvent.dispatch(actionModeItem)
                }
            }
        }
        loadSelectedLandscape()
    }

    fun getInstallDialogState(): LiveData<DialogModel> {
        return installDialogState
    }

    /**
     * Request code 7 goes to the eraser handler and 9 to the edited-landscape handler; other codes
     * are ignored.
     */
    fun onEraserResult(requestCode: Int, eraserResult: ToolOption) {
        when (requestCode) {
            7 -> editLandscapeController.onEraserResult(eraserResult)
            9 -> editLandscapeController.onLandscapeEdited(eraserResult)
        }
    }

    /**
     * Hiding the menu clears menuState and deactivates an active mode; showing it changes nothing.
     */
    fun onMenuVisibilityChanged(menuVisible: Boolean) {
        if (!menuVisible) {
            menuState.setValue(null)
            val currentModeState = modeState.value
            if (currentModeState != null && currentModeState.active) {
                currentModeState.active = false
                modeState.setValue(currentModeState)
            }
        }
    }

    /**
     * A bundle with reply params opens the reply again, even if one was opened before, because
     * commentOpened is reset first.
     */
    fun setFromBundle(bundle: Bundle?) {
        if (bundle == null) {
            return
        }
        val replyParams = LandscapeOrganizerParams.fromBundle(bundle).replyParams
        if (replyParams != null) {
            commentOpened = false
            launchPendingLandscapeFromReply(replyParams)
        }
    }

    /**
     * Posts a fresh, closed menu that is disabled in browse-only mode.
     */
    fun openMenu() {
        val state = createMenuState()
        state.isEnabled = !params.isBrowseOnly
        menuState.setValue(state)
    }

    fun onDiscoveryRequest() {
        showDiscoveryIfNeeded()
    }

    /**
     * Reload when the current params carry a reply, when the params differ, or when the license
     * changed since construction. Otherwise reload only for a non-empty target id or a
     * requiresReload flag. Example: same params, same license, target null and requiresReload
     * false return false.
     */
    fun shouldReload(params: LandscapeOrganizerParams): Boolean {
        val replyParams = this.params.replyParams
        if (replyParams != null) {
            return true
        }
        val licenseManager = LicenseManager.getLicense()
        if (!this.params.isSame(params) || licensed != licenseManager.isFullVersion()) {
            return true
        }
        val targetLandscapeId = params.targetLandscapeId
        return !(targetLandscapeId.isNullOrEmpty() && !params.requiresReload)
    }

    /**
     * Must run on the ThreadGuard thread; the results arrive through the catalog's categories
     * listener.
     */
    fun loadCategories() {
        Log.info("LandscapeOrganizerViewModel", "loadCategories")
        ThreadGuard.check()
        catalog.loadCategories()
    }

    /**
     * A granted wizard migrates storage first when that is required, and migration end calls
     * onStorageReady. Otherwise the user categories reload now.
     */
    fun onStorageWizardFinish(granted: Boolean) {
        Log.info("LandscapeOrganizerViewModel", "onStorageWizardFinish: granted=" + granted)
        if (!granted) return
        if (StorageMigration.isRequired(getApplication<Application>())) {
            storageController.migrateToStorage()
            return
        }
        onStorageReady()
    }

    /**
     * Sends the chosen surprise straight to the host with code 14, without changing the selection.
     */
    fun onSurpriseSelected(surpriseId: String) {
        val extras = LandscapeExtras()
        extras.resultCode = 14
        extras.surpriseId = surpriseId
        resultState.setValue(extras)
    }

    fun onCoverAction(invocationCode: Int) {
        actionModeController.onActionItemClicked(invocationCode)
    }

    fun onAuthorChanged() {
        catalog.reloadCategory("author")
    }

    /**
     * Handles codes 6 and 7, the targets of mapActionModeCode, in the action mode controller.
     */
    fun onNavigationStateChanged(state: IntentParams) {
        when (state.code) {
            6 -> actionModeController.exitActionMode()
            7 -> actionModeController.confirmDelete()
        }
    }

    /**
     * Reveals the categories that onItemsLoaded hid and requests a reload for each one that was
     * hidden. Categories must already be loaded; checkNotNull throws otherwise.
     */
    fun onThumbnailLoadingFinished() {
        Log.info("LandscapeOrganizerViewModel", "onThumbnailLoadingFinished")
        thumbnailsLoaded = true
        val categories = checkNotNull(catalog.categories.value)
        for (category in categories) {
            if (!category.visible) {
                category.visible = true
                categoryState.setValue(CategoryReloadState(category.id))
            }
        }
    }

    /**
     * Routes activity results by the request codes this model posts. Code 3 needs resultCode 10.
     * Code 12 first applies the storage result and then passes the import on as code 1. Code 13
     * requires a stored folder URI and passes the import on as code 2.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            3 -> if (resultCode == 10) editLandscapeController.onActivityResult(EditLandscapeController.REQUEST_PHOTO_SELECTED, data)
            4 -> onBrowseFileResult(resultCode, data)
            6 -> actionModeController.onActionModeEnded()
            11 -> storagePermissionResult(resultCode, data)
            // the landscape card (launchLandscapeEditor): its result extras as the card result
            16 -> {
                // The intent's extras are copied into a JSONObject for onLandscapeCardResult. The
                // class loader is set first, so the LandscapeViewItem stored under "item" can be
                // read from the bundle.
                val extras = org.json.JSONObject()
                data?.extras?.let { bundle ->
                    bundle.classLoader = LandscapeViewItem::class.java.classLoader
                    for (key in bundle.keySet()) extras.put(key, bundle.get(key))
                }
                onLandscapeCardResult(ActivityResultData(resultCode, extras))
            }
            12 -> {
                storagePermissionResult(resultCode, data)
                importController.onActivityResult(1, resultCode, data)
            }
            13 -> {
                checkNotNull(getStorageOptions().getUri(StorageOptions.windowFolderKey)) { "Storage uri is null" }
                importController.onActivityResult(2, resultCode, data)
            }
        }
    }

    fun onMenuClick() {
        onMenuToggle()
    }

    fun onStop() {}

    /**
     * activity go back action
     *
     * @return always true, the back press is consumed here
     */
    fun onBackPressed(): Boolean {
        val currentMenuState = menuState.value
        if (currentMenuState != null && currentMenuState.isOpen) {
            currentMenuState.isOpen = false
            menuState.setValue(currentMenuState)
            modeState.setValue(ToggleState(false))
            return true
        }
        val currentModeState = modeState.value
        if (currentModeState != null && currentModeState.active) {
            currentModeState.active = false
            modeState.setValue(currentModeState)
            return true
        }
        applySelectionAndPublish(null, 11)
        return true
    }

    /**
     * Sets up a newly attached view. It restores the saved controller state and comment flag,
     * derives bindingProp, sets params, and wires the action mode dialog, busy and item change
     * events. It then opens a pending reply once, selects the params landscape and listens for
     * location changes.
     */
    fun onViewCreated(arguments: Bundle, savedInstanceState: Bundle?) {
        Log.info("LandscapeOrganizerViewModel", "onViewCreated: isPortrait=" + isPortrait)
        viewCount++
        check(viewCount == 1 || !DebugFlags.debug)
        if (viewCount > 1) ErrorReporter.report(IllegalStateException("More than one view attached to the model"))
        titleEvent.value = Localization.translate("Landscape")
        val options = LandscapeOrganizerParams.fromBundle(arguments)
        if (savedInstanceState != null) {
            editLandscapeController.onRestoreInstanceState(savedInstanceState)
            importController.restoreState(savedInstanceState)
            commentOpened = savedInstanceState.getBoolean("comment_opened", false)
        }
        // The default is 1. A location that names a landscape other than "#global" sets it to 0.
        bindingProp = 1
        val defaultPropName = options.locationInfo.getLandscape()
        if (defaultPropName != null && "#global" != defaultPropName) bindingProp = 0
        setParamsFromArguments(arguments)
        actionModeController.getDialogEvent().addListener { dialog -> dialogState.setValue(dialog) }
        actionModeController.busyEvent.addListener { inProgress ->
            progressState.setValue(MessageOptions(checkNotNull(inProgress)))
        }
        // Shared by the action mode controller and the catalog. Removing the selected item turns
        // off portrait, a changed copy of the selected item replaces it, and every change is
        // forwarded to itemChangeEvent.
        val onItemChange = fromLambda { changeEvent: ActionModeItem ->
            val event = checkNotNull(changeEvent)
            if (portraitEnabled.value && event.isRemoved) {
                val changedLandscapeId = event.item.landscapeId
                val currentItem: LandscapeViewItem? = selectedLandscape.value
                if (changedLandscapeId == currentItem?.landscapeId) {
                    portraitEnabled.value = false
                }
            }
            val currentItem: LandscapeViewItem? = selectedLandscape.value
            if (currentItem != null && currentItem.landscapeId == event.item.landscapeId) {
                selectedLandscape.value = event.item
            }
            itemChangeEvent.dispatch(event)
        }

        getActionModeController().itemChangeEvent.add(onItemChange)
        catalog.onItemChange.add(onItemChange)
        // commentOpened comes from saved state, so a reply opened before a recreation is not
        // opened a second time.
        if (!commentOpened) {
            val replyParams = options.replyParams
            if (replyParams != null) {
                launchPendingLandscapeFromReply(replyParams)
            }
        }
        loadSelectedLandscape()
        getLocationManager().onChange.addListener(onLocationManagerChange)
    }

    /**
     * Forwards each dispose timer tick to onDisposeTimeTick.
     */
    private inner class DisposeTimerListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            onDisposeTimeTick()
        }
    }

    /**
     * A landscape choice made of id, category id and display name, plus the new and unlocked flags
     * that updateItemState and publishResult read.
     */
    private class LandscapeSelection(val landscapeId: String, val categoryId: String, val name: String?) {
        var isUnlocked = false
        var isNew = false

        companion object {
            /**
             * Copies the item's new flag; isUnlocked stays false unless the caller sets it.
             */
            fun fromItem(viewItem: LandscapeViewItem): LandscapeSelection {
                val selection = LandscapeSelection(viewItem.landscapeId, viewItem.categoryId, viewItem.title)
                selection.isNew = viewItem.isNew
                return selection
            }
        }
    }

    companion object {
        /**
         * Ten minutes, given in milliseconds.
         */
        private const val DISPOSE_DELAY_MS: Long = 600000
    }
}
