/*
 * Backs a location settings screen. onViewCreated stores the passed LocationState, resolves which
 * location id to show, and pushes name, switch, form, title, season and current-location values
 * into the observable fields the view watches. User actions (the use-current-location switch, make
 * home, rename, landscape and season picks) write through prefs or a LocationInfo, then rerun the
 * same update methods so the observables stay in step. One-off requests such as dialogs,
 * permission prompts, messages and the final edit summary go out through EventDispatcher fields.
 * onViewCreated must run first because params, _locationId and resolvedLocationId are lateinit;
 * onBackPressed saves and reports, and onDestroyView clears every listener.
 */
package app.flags

import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.ViewModel

import app.alarms.DeviceUtils
import util.PermissionUtils
import app.config.AppRegistry
import app.config2.DebugFlags
import app.config2.Log2
import core.AppContext
import app.log.Log
import app.i18n.Localization
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.request.DialogModel
import app.request.IntentParams
import app.request.MessageInfo
import app.request.PermissionChecker
import app.request.PermissionRequest
import app.request.PermissionType
import app.season.SeasonSequence
import app.storage.DefaultStorageBackend
import app.ui.ItemLevel
import permissions.PermissionConstants
import permissions.PermissionResultListener
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.fromLambda
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class LocationPropertiesViewModel : ViewModel() {
  /**
   * Set from params.isDirty() in onViewCreated and forced true by onMakeHomeClick; it gates the
   * switch row, the name text, the form flags and the homeChanged flag sent on save.
   */
  private var isHomeLocation: Boolean = false
  /**
   * Marks that the auto-location or fixed-home setting changed; it is read only in saveSeason,
   * where homeChanged is isDirty && isHomeLocation.
   */
  private var isDirty = false
  /**
   * Becomes true once onNameChanged gets text different from the stored name and is never reset,
   * so it reports whether any rename happened while the screen was open.
   */
  private var isNameChanged = false
  val loadEvent = EventDispatcher<LocationEditState>()

  private lateinit var params: LocationState

  /**
   * the location id whose settings are shown.
   * It is resolved from [locationId] and follows the current location
   * while the home location uses it.
   */
  lateinit var resolvedLocationId: String
    private set

  /**
   * the id of the location we are editing
   */
  private lateinit var _locationId: String

  val locationId: String
    get() = _locationId

  /**
   * Can be swapped through setPermissionChecker; onGeoLocationEnable and onUseCurrentLocation
   * query it with PermissionType.LOCATION.
   */
  private var permissionChecker: PermissionChecker = DefaultStorageBackend()

  /**
   * Non-null while a manifest download runs; loadLandscapeManifest uses it to keep at most one
   * task at a time, and the finish handler sets it back to null.
   */
  private var manifestLoadTask: LandscapeManifestLoadTask? = null
  val nameEvent = ObservableValue("")
  val stateEvent = ObservableValue(ItemState())
  val formEvent = ObservableValue(StateFlags())
  val titleEvent = ObservableValue("")
  val seasonStateEvent = ObservableValue(TextToggleState())
  val useCurrentLocationEvent = ObservableValue(false)
  val currentNameEvent = ObservableValue<String?>(null)

  val dialogEvent = EventDispatcher<IntentParams>()
  val permissionsEvent = EventDispatcher<PermissionRequest>()
  val messageEvent = EventDispatcher<MessageInfo>()
  val permissionRequestEvent = EventDispatcher<DialogModel>()
  val renameEvent = EventDispatcher<String>()
  val seasonEvent = EventDispatcher<Int>()
  val nameChangeEvent = EventDispatcher<String>()
  private val context: Context = AppContext.get().context
  /**
   * -1 means no season is set; any other value is an index into SeasonSequence.seasonIds.
   */
  private var seasonIndex = -1
  private val prefs: LocationManager2 get() = AppRegistry.billing
  /**
   * Looked up again on every read, so after resolveLocationId reassigns the id the next access
   * returns the new location.
   */
  val currentLandscape: LocationInfo
    get() = LocationInfoCollection.getByIdOrThrow(resolvedLocationId)

  /**
   * Takes the landscape id that prefs maps to the current location and looks up that LocationInfo;
   * checkNotNull throws IllegalStateException when prefs returns null.
   */
  private val landscapeEditor: LocationInfo
    get() = LocationInfoCollection.getByIdOrThrow(checkNotNull(prefs.getLandscapeIdFor(currentLandscape.id)))


  /**
   * True only when params.isDirty() and auto location is on; most branches use it to choose
   * between prefs.homeProvider and the location's own editor.
   */
  private fun isHomeEditable(): Boolean {
    return params.isDirty() && prefs.isAutoLocation()
  }

  /**
   * Refreshes the title first and starts a download only when no title was found, the landscape id
   * is remote and no task is in flight; a successful download calls updateTitle again.
   */
  private fun loadRemoteManifest() {
    updateTitle()
    val landscapeId = AppRegistry.landscapeManager.format(locationId)
    val titleState = titleEvent.value
    if (titleState.isEmpty() && LandscapeInfo.isRemote(landscapeId) && manifestLoadTask == null) {
      loadLandscapeManifest(landscapeId)
    }
  }

  private fun onGeoLocationDisable() {
    Log2.info(TAG, "onGeoLocationDisable")

    // Keeps the stored fixed home when resolveHomeId returns null; checkNotNull below throws if
    // both are null.
    var castHomeId = prefs.fixedHomeId

    // the current location item becomes the fixed home
    val homeInfoId = prefs.resolveHomeId()
    if (homeInfoId != null) {
      prefs.setFixedHomeId2(homeInfoId)
      castHomeId = homeInfoId
    }

    // Auto location goes off before the refreshes below, so isHomeEditable() is false for all of
    // them.
    prefs.setAutoLocation(false)

    // Editing moves to the new fixed home id; the resolved id must be recomputed before the
    // updates because they read currentLandscape.
    _locationId = checkNotNull(castHomeId)
    resolveLocationId()
    updateNameState()
    updateLocationState()
    updateCurrentFlag()

    isDirty = true
  }

  private fun onGeoLocationEnable() {
    Log2.info(TAG, "onGeoLocationEnable")

    // With device location off, the switch is unchecked and IntentParams(11) is dispatched instead
    // of enabling.
    if (!DeviceUtils.isLocationEnabled(context)) {
      val state = stateEvent.value
      state.isChecked = false
      stateEvent.value = state
      val params = IntentParams(11)
      dialogEvent.dispatch(params)
      return
    }

    val isCoarseLocationGranted = permissionChecker.isGranted(PermissionType.LOCATION)

    // A permission request goes out only when the permission is not granted and canRequest is
    // false; in every other case enabling goes ahead.
    if (!isCoarseLocationGranted && !permissionChecker.canRequest(PermissionType.LOCATION)) {
      val permissions = PermissionConstants.getLocationPermissions()
      val permissionRequest = PermissionRequest(permissions)
      permissionRequest.handler = object : PermissionResultListener {
        override fun onResult(grantResults: IntArray) {
          // An empty result array counts as a denial; a grant reruns this method from the top, so
          // the device-location check repeats.
          if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onGeoLocationEnable()
          } else {
            val state = stateEvent.value
            state.isChecked = false
            stateEvent.value = state
          }
        }
      }
      permissionsEvent.dispatch(permissionRequest)
      return
    }

    // Auto location is switched on before resolveLocationId, so isHomeEditable() holds and the
    // resolved id becomes prefs.resolveHomeId() when that is non-null; title and season then
    // reload for that location.
    prefs.setAutoLocation(true)
    isDirty = true
    resolveLocationId()
    updateNameState()
    updateLocationState()
    loadRemoteManifest()
    resolveSeasonIndex()
    updateSeasonState()
    updateCurrentFlag()

    val locationName = currentLandscape.fullName
    val message = Localization.translate("Current Location") + ": " + locationName
    messageEvent.dispatch(MessageInfo(message, false))
  }

  private fun updateLocationState() {
    // Non-home locations get ItemState.empty() in place of a built state.
    if (!isHomeLocation) {
      stateEvent.value = ItemState.empty()
      return
    }

    val state = ItemState()
    state.visible = true
    state.level = ItemLevel.DEFAULT
    // Checks the ACCESS_FINE_LOCATION permission string through PermissionUtils, not through
    // permissionChecker.
    val isCoarseLocationGranted = PermissionUtils.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")
    if (isHomeEditable() && isCoarseLocationGranted) {
      state.level = ItemLevel.ACCENT
    }

    // Checked only when the home is editable, the permission is granted and device location is on;
    // e.g. location services off leave it unchecked even though the level may already be ACCENT.
    state.isChecked = isHomeEditable() && isCoarseLocationGranted && DeviceUtils.isLocationEnabled(context)

    val location = currentLandscape
    val label = location.fullName ?: ""
    state.label = label
    stateEvent.value = state
  }

  private fun updateTitle() {
    // The id is formatted from locationId, not resolvedLocationId, so the title follows the edited
    // location.
    val landscapeId = AppRegistry.landscapeManager.format(locationId)
    val info = LandscapeInfoCollection.get(landscapeId)
    var title = ""
    // The title stays empty when the info is missing or has no manifest; loadRemoteManifest treats
    // that empty title as the cue to download.
    if (info != null && info.hasManifest) {
      title = info.manifest.name ?: ""
      title = Localization.translate(title)
    }
    titleEvent.value = title
  }

  private fun updateResolvedName() {
    // The resolved id is published only when DebugFlags or Log is enabled; otherwise the value is
    // null.
    val shouldShowCurrentName = !DebugFlags.enabled && !Log.enabled
    val value = if (shouldShowCurrentName) null else resolvedLocationId
    currentNameEvent.value = value
  }

  private fun updateHomeState() {
    val value = StateFlags()
    // Paused exactly when this is not the home location; running is set in every case.
    value.setPaused(!isHomeLocation)
    value.setRunning(true)
    formEvent.value = value
  }

  private fun resolveLocationId() {
    // checkNotNull throws if prefs cannot resolve locationId.
    resolvedLocationId = checkNotNull(prefs.resolveId(locationId))
    if (isHomeEditable()) {
      resolvedLocationId = prefs.resolveHomeId() ?: resolvedLocationId
    }
  }

  private fun updateSeasonState() {
    val state = TextToggleState()
    state.ignoreFlag(DebugFlags.enabled)
    // With index -1 the label falls back to the "winter" entry but enabled is false; with
    // seasonIndex 2, seasonIds[2] supplies both the label key and enabled = true.
    val id = if (seasonIndex < 0) null else SeasonSequence.seasonIds[seasonIndex]
    val text = Localization.translate(SeasonSequence.seasonLabels[id ?: "winter"] ?: "")
    state.text = text
    state.enabled = id != null
    seasonStateEvent.value = state
  }

  private fun resolveSeasonIndex() {
    val id = if (isHomeEditable())
        prefs.homeProvider.getSeasonId()
    else
        landscapeEditor.getSeasonId()

    // An id missing from seasonIds also gives -1, because indexOf returns -1.
    seasonIndex =
        if (id == null) -1 else SeasonSequence.seasonIds.indexOf(id)
  }

  private fun updateNameState() {
    // Editable home shows translated "Current Location", another home shows "Home", and any other
    // location shows its stored name.
    val name = if (isHomeEditable())
      Localization.translate("Current Location")
    else
      if (isHomeLocation) Localization.translate("Home") else currentLandscape.getName()

    nameEvent.value = name
  }

  private fun updateCurrentFlag() {
    useCurrentLocationEvent.value = !isHomeEditable()
  }

  private fun saveSeason() {
    val state = seasonStateEvent.value
    // A season id is written only when the toggle state is enabled and an index is set; otherwise
    // null is passed.
    val id = if (state.isEnabled && seasonIndex >= 0) SeasonSequence.seasonIds[seasonIndex] else null

    // Editable home saves to prefs.homeProvider, anything else to the location's landscape editor.
    if (isHomeEditable()) {
      val homeProvider = prefs.homeProvider
      homeProvider.setSeasonId(id)
      homeProvider.apply()
    } else {
      val editor = landscapeEditor
      editor.setSeasonId(id)
      editor.apply()
    }

    prefs.notifyRecentsChanged()
    prefs.flushPendingUpdate()

    val editState = LocationEditState()
    // Summarises the session for loadEvent listeners: home change, edited id and whether a rename
    // happened.
    editState.homeChanged = isDirty && isHomeLocation
    editState.id = locationId
    editState.renamed = isNameChanged
    loadEvent.dispatch(editState)
  }

  fun loadLandscapeManifest(landscapeId: String) {
    Log2.info(TAG, "loadLandscapeManifest: $landscapeId")
    if (!LandscapeInfo.isRemote(landscapeId)) {
      return
    }

    if (manifestLoadTask != null) {
      return
    }
    val task = LandscapeManifestLoadTask(landscapeId)
    // The listener removes itself and clears the task field before checking success, so a failed
    // download allows a later retry; only success refreshes the title.
    task.onFinishSignal.add(fromLambda {
      task.onFinishSignal.clear()
      manifestLoadTask = null
      if (!task.isSuccess()) {
        return@fromLambda
      }
      updateTitle()
    })
    manifestLoadTask = task
    task.start()
  }

  fun onBackPressed() {
    Log2.info(TAG, "onBackPressed")
    saveSeason()
  }

  fun onDestroyView() {
    Log2.info(TAG, "onDestroyView")

    // Calls clear() on all fifteen observables and dispatchers when the view goes away.
    nameEvent.clear()
    stateEvent.clear()
    permissionsEvent.clear()
    dialogEvent.clear()
    messageEvent.clear()
    permissionRequestEvent.clear()
    loadEvent.clear()
    formEvent.clear()
    renameEvent.clear()
    titleEvent.clear()
    seasonStateEvent.clear()
    seasonEvent.clear()
    nameChangeEvent.clear()
    currentNameEvent.clear()
    useCurrentLocationEvent.clear()
  }

  fun onLandscapeClick() {
    Log2.info(TAG, "onLandscapeClick")

    val intentParams = IntentParams(12)
    dialogEvent.dispatch(intentParams)
  }

  /**
   * A landscape was picked for the location.
   */
  fun onLandscapeSelected(landscapeId: String) {
    // Writes the picked landscape id to the current location's landscape editor, then reloads the
    // title and, if needed, the manifest.
    val editor = landscapeEditor
    editor.setLandscapeId(landscapeId)
    editor.apply()

    loadRemoteManifest()
  }

  fun onMakeHomeClick() {
    Log2.info(TAG, "onMakeHomeClick")
    // Turns auto location off and pins locationId as the fixed home; isHomeLocation is set before
    // resolveLocationId and the updates so they render the home state.
    prefs.setAutoLocation(false)

    prefs.setFixedHomeId2(locationId)

    isDirty = true
    isHomeLocation = true
    resolveLocationId()
    updateNameState()
    updateLocationState()
    updateHomeState()
  }

  fun onSeasonToggle(enabled: Boolean) {
    // Turning off clears the index; turning on picks no season here and only dispatches a display
    // name on nameChangeEvent.
    if (!enabled) {
      seasonIndex = -1
      updateSeasonState()
      return
    }

    val name = if (isHomeEditable())
      Localization.translate("Current Location")
    else
        currentLandscape.displayName

    nameChangeEvent.dispatch(name)
  }

  fun requestSeasonPicker() {
    seasonEvent.dispatch(seasonIndex)
  }

  fun onRenameClick() {
    Log2.info(TAG, "onRenameClick")
    val name = currentLandscape.getName()
    renameEvent.dispatch(name)
  }

  fun onNameChanged(text: String) {
    val info = currentLandscape
    // The stored name is compared before setName, so resubmitting the same text leaves
    // isNameChanged as it was; the name is saved either way.
    if (currentLandscape.getName() != text) {
      isNameChanged = true
    }
    info.setName(text)
    info.apply()
    updateNameState()
    updateLocationState()
  }

  fun onSeasonPickerOpen() {
    seasonEvent.dispatch(seasonIndex)
  }

  fun onSeasonDialogOpen() {
    val state = seasonStateEvent.value
    state.enabled = true
    seasonStateEvent.value = state
    // Opening the dialog enables the toggle state and starts at index 0 when no season is set.
    val index = if (seasonIndex < 0) 0 else seasonIndex
    seasonEvent.dispatch(index)
  }

  fun onSeasonSelected(i: Int) {
    Log2.info(TAG, "onSeasonSelected: $i")
    // i must be a valid index into seasonIds, since updateSeasonState indexes it directly.
    seasonIndex = i
    updateSeasonState()
  }

  fun onUseCurrentLocation(it: Boolean) {
    Log2.info(TAG, "onUseCurrentLocation: $it")
    // When the permission is permanently denied, turning this on shows the restricted dialog instead
    // of enabling; the switch stays unchecked until it is allowed in the system settings.
    if (it && permissionChecker.canRequest(PermissionType.LOCATION)) {
      val state = stateEvent.value
      state.isChecked = false
      stateEvent.value = state
      permissionRequestEvent.dispatch(DialogModel(true))
      return
    }

    // With device location off, IntentParams(11) is dispatched and the switch unchecked, whether
    // the request was to turn on or off.
    if (!DeviceUtils.isLocationEnabled(context)) {
      val params = IntentParams(11)
      dialogEvent.dispatch(params)
      val state = stateEvent.value
      state.isChecked = false
      stateEvent.value = state
      return
    }

    if (it) onGeoLocationEnable() else onGeoLocationDisable()
  }

  fun onViewCreated(params: LocationState) {
    // Order matters: params and _locationId must be set before resolveLocationId, and
    // resolvedLocationId before any update that reads currentLandscape.
    this.params = params
    this.isHomeLocation = this.params.isDirty()
    this._locationId = this.params.locationId
    Log2.info(TAG, "onViewCreated: locationId=$locationId")

    resolveLocationId()

    updateNameState()
    updateLocationState()
    updateHomeState()
    loadRemoteManifest()
    resolveSeasonIndex()
    updateSeasonState()
    updateCurrentFlag()
    updateResolvedName()
  }

  fun setPermissionChecker(permissionChecker: PermissionChecker) {
    this.permissionChecker = permissionChecker
  }

  companion object {
    private const val TAG = "LocationPropertiesViewModel"
  }
}
