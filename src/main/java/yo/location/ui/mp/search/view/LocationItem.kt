package yo.location.ui.mp.search.view

import app.banner.ItemFlags
import dd.LocationDetails
import weather2.Weather

/**
 * One row of the location search list. locationId identifies the location, and the flags choose
 * how the row is labeled.
 */
class LocationItem(@JvmField var locationId: String) : ItemFlags() {
    @JvmField
    var label: String = ""
    @JvmField
    var subtitle: String? = null
    @JvmField
    var isMyLocation = false
    @JvmField
    var isFavorite = false
    @JvmField
    var isNearMe = false
    @JvmField
    var isAirport = false
    @JvmField
    var isRecent = false
    @JvmField
    var icon: String? = null
    @JvmField
    var details: LocationDetails? = null
    @JvmField
    var source: String? = null

    @JvmField
    var isSuggestion = false

    /** A disabled row shown apart from the others. */
    @JvmField
    var special = false

    /** The row offers its actions (action button, progress). */
    @JvmField
    var actionsEnabled = false
    @JvmField
    var isLoading = false
    @JvmField
    var isDraggable = false
    @JvmField
    var isInfoVisible = false
    @JvmField
    var isIconClickable = false
    @JvmField
    var isActionVisible = false
    /** Icon of the action button. */
    @JvmField
    var actionIconType = LocationType.NONE
    @JvmField
    var actionText: String? = null
    /** Weather badge: the weather is loading; then weather holds what it shows. */
    @JvmField
    var isWeatherLoading = false
    @JvmField
    var weather: Weather? = null
    @JvmField
    var footerText: String? = null

    /** The row's title, which is its label. */
    var title: String
        get() = label
        set(value) {
            label = value
        }

    /**
     * Row kinds. DRAG_HANDLE marks a row used for reordering, not a place.
     */
    enum class LocationType {
        NONE,
        MY_LOCATION,
        NEAR_ME,
        FAVORITE,
        AIRPORT,
        DRAG_HANDLE,
        RECENT
    }

    /**
     * Type of location (airport, favorite,...)
     */
    @JvmField
    var type = LocationType.NONE

    /**
     * Kept separate from type and also defaults to NONE.
     */
    @JvmField
    var sourceType = LocationType.NONE

    /** The icon shown at the row's start: the row's type. */
    var iconType: LocationType
        get() = type
        set(value) {
            type = value
        }

    /**
     * Meant for logging; it shows only the id, label and two flags.
     */
    override fun toString(): String {
        return "$locationId, $label, isFav=$isFavorite, isSug=$isSuggestion"
    }
}
