package app.landscape5

import android.os.Bundle
import app.core.HostController
import app.location.LocationInfo
import app.location.LocationInfoCollection

/**
 * What the landscape organizer was opened for, read from its arguments (the launching intent's extras):
 * the location (extra_location_id), the selected landscape ("selectedLandscapeId"), a landscape to
 * scroll to (extra_scroll_to_landscape), browse-only/selection mode, camera and gallery buttons and a
 * comment to reply to (reply_to_comment_params).
 */
class LandscapeOrganizerParams private constructor(private val bundle: Bundle) {

    /** Id of the location the landscape is picked for ("#home" resolved when shown). */
    val locationId: String? = bundle.getString(EXTRA_LOCATION_ID)

    /** True when the organizer picks a landscape for a location (and may bind it). */
    val forLocation: Boolean = locationId != null

    /** Currently selected landscape; changes while the organizer is open. */
    var landscapeId: String? = bundle.getString(EXTRA_SELECTED_LANDSCAPE_ID)

    /** The landscape that was selected when the organizer was opened. */
    val selectedLandscapeId: String? = landscapeId

    /** Landscape to scroll to on the first load. */
    val targetLandscapeId: String? = bundle.getString(EXTRA_SCROLL_TO_LANDSCAPE)
    val scrollToLandscape: String? get() = targetLandscapeId
    val smoothScroll: Boolean = bundle.getBoolean(EXTRA_SCROLL_TO_MIDDLE, false)

    /** Opening a landscape is off: the organizer is only browsed. */
    val isBrowseOnly: Boolean = !bundle.getBoolean(EXTRA_OPEN_ENABLED, true)
    val isLandscapeSelectionMode: Boolean = bundle.getBoolean(EXTRA_LANDSCAPE_SELECTION_MODE, false)
    val landscapeSelectionMode: Boolean get() = isLandscapeSelectionMode
    val isPickerMode: Boolean = bundle.getBoolean(EXTRA_PICKER_MODE, false)
    val isCameraVisible: Boolean = bundle.getBoolean(EXTRA_OPEN_CAMERA_ENABLED, true)
    val isPhotoBrowseVisible: Boolean = bundle.getBoolean(EXTRA_PHOTO_BROWSE_ENABLED, true)
    val galleryAndCameraButtonsDiscovery: Boolean = bundle.getBoolean(EXTRA_CAMERA_DISCOVERY, false)
    val requiresReload: Boolean = bundle.getBoolean(EXTRA_RELOAD, false)
    val replyParams: ReplyToCommentParams? = bundle.getParcelable(EXTRA_REPLY_TO_COMMENT)

    /** Info of the location; the home location for organizers opened without one (TV). */
    val locationInfo: LocationInfo
        get() {
            val id = locationId ?: "#home"
            val resolvedId = HostController.getInstance().model.locationManager.resolveId(id)
            return LocationInfoCollection.getByIdOrThrow(checkNotNull(resolvedId))
        }

    /** Same location, selection and modes (scroll targets and replies do not count). */
    fun isSame(other: LandscapeOrganizerParams): Boolean {
        return locationId == other.locationId &&
                selectedLandscapeId == other.selectedLandscapeId &&
                isBrowseOnly == other.isBrowseOnly &&
                isLandscapeSelectionMode == other.isLandscapeSelectionMode &&
                isPickerMode == other.isPickerMode &&
                isCameraVisible == other.isCameraVisible &&
                isPhotoBrowseVisible == other.isPhotoBrowseVisible
    }

    fun toBundle(): Bundle = Bundle(bundle)

    override fun toString(): String {
        return "LandscapeOrganizerParams(locationId=$locationId, landscapeId=$landscapeId, target=$targetLandscapeId, browseOnly=$isBrowseOnly, selectionMode=$isLandscapeSelectionMode)"
    }

    companion object {
        const val EXTRA_LOCATION_ID = "extra_location_id"
        const val EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId"
        const val EXTRA_SCROLL_TO_LANDSCAPE = "extra_scroll_to_landscape"
        const val EXTRA_SCROLL_TO_MIDDLE = "extra_scroll_to_middle"
        const val EXTRA_OPEN_ENABLED = "openEnabled"
        const val EXTRA_LANDSCAPE_SELECTION_MODE = "extra_landscape_selection_mode"
        const val EXTRA_PICKER_MODE = "is_picker_mode"
        const val EXTRA_OPEN_CAMERA_ENABLED = "extra_open_camera_enabled"
        const val EXTRA_PHOTO_BROWSE_ENABLED = "extra_photo_browse_enabled"
        const val EXTRA_CAMERA_DISCOVERY = "extra_gallery_and_camera_discovery"
        const val EXTRA_RELOAD = "extra_reload"
        const val EXTRA_REPLY_TO_COMMENT = "reply_to_comment_params"

        @JvmStatic
        fun fromBundle(bundle: Bundle?): LandscapeOrganizerParams = LandscapeOrganizerParams(Bundle(bundle ?: Bundle()))

        @JvmStatic
        fun create(bundle: Bundle): LandscapeOrganizerParams = fromBundle(bundle)
    }
}
