/*
 * Turns landscape organizer actions into requests for other screens: editor tools, the camera, the
 * photo gallery and permission prompts are dispatched as IntentParams or PermissionRequest events
 * instead of being started here. Editor results come back through onEraserResult and
 * onLandscapeEdited, which refresh the cached landscape files and announce a rename or an edit
 * result. setOrganizerParams must be called before onPhotoTaken, onActivityResult or
 * openInSkyEditor, because those read the lateinit organizerParams. editedLandscapeId and the
 * discovery hint survive recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package app.landscape6

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import app.actionmode.LandscapeViewItem
import app.actionmode.NamePair
import app.alarms.DeviceUtils
import app.config.AppRegistry
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Log2
import core.AppContext
import app.editor.EditorTool
import app.editor.ToolOption
import media.cache.LandscapeFiles
import app.i18n.Localization
import app.landscape5.LandscapeOrganizerParams
import permissions.PermissionResultListener
import app.request.IntentParams
import app.request.MessageInfo
import app.request.PermissionRequest
import app.storage.AppGlobals
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class EditLandscapeController {
    /**
     * Dispatched only after the storage permission is granted, right after the gallery is
     * requested.
     */
    var permissionGrantedEvent = EventDispatcher<Any>()
    /**
     * Resolved once, when the controller is constructed.
     */
    private val context: Context = AppContext.Instance.get().context
    var renamedLandscapeEvent = EventDispatcher<String>()
    var activityRequestEvent = EventDispatcher<IntentParams>()

    private val snackbarEvent = EventDispatcher<MessageInfo>()
    private val permissionRequestEvent = EventDispatcher<PermissionRequest>()
    private val editResultEvent = EventDispatcher<NamePair>()

    /**
     * Set by openEditor to the landscape last sent to an editor; onEraserResult compares the
     * returned id with it to detect a rename.
     */
    private var editedLandscapeId: String? = null
    private lateinit var organizerParams: LandscapeOrganizerParams
    /**
     * Starts from the organizer params and is cleared once a camera or gallery photo is opened.
     */
    private var showDiscoveryHint = false
    /**
     * Copied from the params' selectedLandscapeId. While it is set, sky editor clicks on that
     * landscape reopen the editor, and editor results go to onLandscapeEdited only when they match
     * it.
     */
    private var pendingLandscapeId: String? = null

    private fun showPermissionDialog() {
        Log2.log(TAG, "showPermissionDialog")
        val permissionRequest = createPermissionRequest()
        permissionRequestEvent.dispatch(permissionRequest)
    }

    /**
     * Both onBrowseForPhoto and the permission handler end here.
     */
    private fun requestPhotoGallery() {
        val p = IntentParams()
        p.flags = 2
        activityRequestEvent.dispatch(p)
    }

    /**
     * Asks for write access to external storage. The handler ignores an empty result array and a
     * denied first result, so the gallery opens only after a grant.
     */
    fun createPermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"))
        request.handler = object : PermissionResultListener {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) return
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return
                requestPhotoGallery()
                permissionGrantedEvent.dispatch()
            }
        }
        request.enabled = true
        request.requestCode = 1
        request.tag = Localization.translate("A permission required to open files")
        return request
    }

    /**
     * Clears all six dispatchers, including the three that are only reachable through getters.
     */
    fun disposeEvents() {
        renamedLandscapeEvent.clear2()
        activityRequestEvent.clear2()
        editResultEvent.clear2()
        snackbarEvent.clear2()
        permissionRequestEvent.clear2()
        permissionGrantedEvent.clear2()
    }

    fun getEditResultEvent(): EventDispatcher<NamePair> = editResultEvent

    fun getPermissionRequestEvent(): EventDispatcher<PermissionRequest> = permissionRequestEvent

    fun getSnackbarEvent(): EventDispatcher<MessageInfo> = snackbarEvent

    fun isShowDiscoveryHint(): Boolean = showDiscoveryHint

    fun onOutlineClick(landscapeItem: LandscapeViewItem) {
        openEditor(landscapeItem.landscapeId, EditorTool.OUTLINE)
    }

    fun onBrowseForPhoto() {
        Log2.log(TAG, "onBrowseForPhoto")
        // The dialog is shown only when AppGlobals is not initialized and the read permission is
        // missing; in every other case the gallery is requested directly.
        if (!AppGlobals.initialized && !DeviceUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            showPermissionDialog()
        } else {
            requestPhotoGallery()
        }
    }

    /**
     * Camera photos are opened with both the remove-source and camera-photo flags set.
     */
    fun onPhotoTaken(photoFileUri: Uri) {
        if (organizerParams.galleryAndCameraButtonsDiscovery) {
            Analytics.logEvent("lo_discovery_camera_result", null)
        }
        openInSkyEditor(photoFileUri, true, true)
        showDiscoveryHint = false
    }

    fun onCropClick(landscapeViewItem: LandscapeViewItem) {
        openEditor(landscapeViewItem.landscapeId, EditorTool.CROP)
    }

    fun onReopenEditor() {
        reopenEditor()
    }

    /**
     * A click on the pending landscape goes through reopenEditor; both paths end in openEditor
     * with the sky editor tool.
     */
    fun onSkyEditorClick(viewItem: LandscapeViewItem) {
        val pendingId = pendingLandscapeId
        if (pendingId != null) {
            if (viewItem.landscapeId == pendingId) {
                reopenEditor()
                return
            }
        }
        openEditor(viewItem.landscapeId, EditorTool.SKY_EDITOR)
    }

    /**
     * Ignored when the result has no text. With no pending id, a disabled result is dropped;
     * otherwise the landscape is refreshed under the old id and the returned id is dispatched.
     * Example: edited "a" returning "b" logs a rename, refreshes "a" and dispatches "b". The
     * rename event goes out even when editedLandscapeId is null. With a pending id, only a result
     * equal to it is forwarded, and any other result is ignored.
     */
    fun onEraserResult(eraserResult: ToolOption) {
        val resultId = eraserResult.text ?: return
        val fileUri = Uri.parse(resultId)
        val pendingId = pendingLandscapeId
        if (pendingId == null) {
            if (!eraserResult.enabled) return
            val oldId = editedLandscapeId
            if (oldId != null) {
                var id = oldId
                if (resultId != oldId) {
                    Log2.log(TAG, "onEditLandscapeResult: renamed to " + resultId)
                } else {
                    id = resultId
                }
                val landscapeInfo = LandscapeInfoCollection.get(id)
                if (landscapeInfo != null) {
                    LandscapeFiles.refresh(landscapeInfo)
                }
            }
            renamedLandscapeEvent.dispatch(resultId)
        } else if (pendingId == fileUri.toString()) {
            onLandscapeEdited(eraserResult)
        }
    }

    fun onHorizonLevelClick(landscapeItem: LandscapeViewItem) {
        openEditor(landscapeItem.landscapeId, EditorTool.HORIZON_LEVEL)
    }

    fun onOpenCamera() {
        Log2.log(TAG, "onOpenCamera")
        val p = IntentParams()
        p.flags = 1
        activityRequestEvent.dispatch(p)
    }

    /**
     * The discovery analytics event is logged for every result before the request code is checked;
     * only REQUEST_PHOTO_SELECTED with a non-null intent opens the photo, without removing the
     * source.
     */
    fun onActivityResult(requestCode: Int, intent: Intent?) {
        if (organizerParams.galleryAndCameraButtonsDiscovery) {
            Analytics.logEvent("lo_discovery_photo_selected", null)
        }
        when (requestCode) {
            REQUEST_PHOTO_SELECTED -> {
                if (intent == null) return
                openInSkyEditor(intent.data, false, false)
                showDiscoveryHint = false
            }
        }
    }

    fun onPropertiesClick(landscapeViewItem: LandscapeViewItem) {
        openEditor(landscapeViewItem.landscapeId, EditorTool.PROPERTIES)
    }

    /**
     * editedLandscapeId is replaced only when the key was saved; the hint defaults to false.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Log2.log(TAG, "onRestoreInstanceState")
        if (savedInstanceState.containsKey(EXTRA_EDITED_LANDSCAPE_ID)) {
            editedLandscapeId = savedInstanceState.getString(EXTRA_EDITED_LANDSCAPE_ID, null)
        }
        showDiscoveryHint = savedInstanceState.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false)
    }

    /**
     * The id is written only when set, so a later restore leaves the field untouched when it was
     * null.
     */
    fun onSaveInstanceState(outState: Bundle) {
        Log2.log(TAG, "onSaveInstanceState")
        val editedLandscapeId = editedLandscapeId
        if (editedLandscapeId != null) {
            outState.putString(
                EXTRA_EDITED_LANDSCAPE_ID,
                editedLandscapeId,
            )
        }
        outState.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, showDiscoveryHint)
    }

    /**
     * Drops disabled results, then turns notifications on and sets the analytics property before
     * checking the id. If the edited id is unknown but a different pending id exists, that pending
     * landscape is refreshed instead. Example: pending "p" and unknown "e" refresh "p" but still
     * report title "e". An unknown id with no such fallback throws in debug builds and is logged
     * and dropped otherwise.
     */
    fun onLandscapeEdited(eraserResult: ToolOption) {
        if (!eraserResult.enabled) return
        val geoOptions = AppRegistry.options
        geoOptions.setNotificationsEnabled(true)
        Analytics.setProperty("photo_landscape_made", "true")
        val value = eraserResult.text
        checkNotNull(value)
        val editedLandscapeId = Uri.parse(value).toString()
        val landscapeInfo = LandscapeInfoCollection.get(editedLandscapeId)
        var useSelectedId = false
        val pendingId = pendingLandscapeId
        if (landscapeInfo == null && pendingId != null && pendingId != editedLandscapeId) {
            useSelectedId = true
        }
        if (!useSelectedId && landscapeInfo == null) {
            val message = "editedLandscapeId=" + editedLandscapeId
            if (DebugFlags.isDebug) {
                throw RuntimeException("landscapeInfo null: $message")
            }
            Log2.error("landscapeInfo null", message)
            return
        }
        val landscapeId = if (useSelectedId) checkNotNull(pendingLandscapeId) else editedLandscapeId
        val landscapeInfo2 = LandscapeInfoCollection.get(landscapeId)
        if (landscapeInfo2 != null) {
            LandscapeFiles.refresh(landscapeInfo2)
        }
        val result = NamePair()
        result.title = editedLandscapeId
        result.subtitle = null
        editResultEvent.dispatch(result)
    }

    /**
     * Puts the remove-source and camera flags into the extras, attaches the uri and dispatches the
     * request for the host to open.
     */
    fun openInSkyEditor(uri: Uri?, removeSource: Boolean, isCameraPhoto: Boolean) {
        if (organizerParams.galleryAndCameraButtonsDiscovery) {
            Analytics.logEvent("lo_discovery_open_photo_in_se", null)
        }
        val args = Bundle()
        args.putBoolean("param_remove_source", removeSource)
        args.putBoolean("discovery", removeSource)
        args.putBoolean("extra_is_camera_photo", isCameraPhoto)
        val i = IntentParams()
        i.flags = 3
        i.extras = args
        i.uri = uri
        activityRequestEvent.dispatch(i)
    }

    /**
     * Must run before any method that reads organizerParams; it also resets the hint flag and the
     * pending id from the params.
     */
    fun setOrganizerParams(params: LandscapeOrganizerParams) {
        this.organizerParams = params
        showDiscoveryHint = params.galleryAndCameraButtonsDiscovery
        pendingLandscapeId = params.selectedLandscapeId
    }

    /**
     * Records the id before dispatching so the later editor result can be compared with it; the
     * tool label is passed under EDITOR_SCREEN.
     */
    private fun openEditor(landscapeId: String, tool: EditorTool) {
        editedLandscapeId = landscapeId
        val i = IntentParams()
        i.flags = 4
        i.uri = Uri.parse(landscapeId)
        val args = Bundle()
        args.putString(EDITOR_SCREEN, tool.label)
        i.extras = args
        activityRequestEvent.dispatch(i)
    }

    /**
     * Does nothing when there is no pending landscape.
     */
    private fun reopenEditor() {
        val pendingId = pendingLandscapeId
        if (pendingId != null) {
            openEditor(pendingId, EditorTool.SKY_EDITOR)
        }
    }

    companion object {
        private const val TAG = "EditLandscapeController"
        private const val EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id"
        private const val EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery"
        private const val EDITOR_SCREEN = "EXTRA_SCREEN"
        /**
         * The only request code onActivityResult acts on.
         */
        const val REQUEST_PHOTO_SELECTED = 10
    }
}
