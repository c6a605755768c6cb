package app.bundle

import android.os.Parcelable
import app.math.ValueMap

/**
 * Builds the argument map for a landscape screen. The KEY_ constants are the keys readers must
 * use.
 */
object BundleFactory {
    const val KEY_BINDING_TYPE = "bindingType"
    const val KEY_COMMENT_HEX = "commentHex"
    const val KEY_IS_GEO_LOCATION = "isGeoLocation"
    const val KEY_ITEM = "item"
    const val KEY_LOCATION_ID = "locationId"
    const val KEY_LOCATION_NAME = "locationName"
    const val KEY_SCROLL_TO_COMMENTS = "scrollToComments"

    /**
     * Creates a bundle with the landscape item and its location parameters.
     *
     * @param locationId The location ID
     * @param locationName The location name
     * @param isGeoLocation Whether this is a geo location
     * @param landscapeItem The parcelable landscape item
     * @param scrollToComments Whether to scroll to the comments
     * @param bindingTypeBrowse The binding type
     * @param commentHex The comment hex ID (optional)
     */
    fun createLandscapeBundle(
        locationId: String,
        locationName: String,
        isGeoLocation: Boolean,
        landscapeItem: Parcelable,
        scrollToComments: Boolean = false,
        bindingTypeBrowse: Int = 1,
        commentHex: String? = null
    ): ValueMap {
        // The comment key is written only when commentHex is not null, so readers must handle it
        // being absent.
        return ValueMap().apply {
            putString(KEY_LOCATION_ID, locationId)
            putString(KEY_LOCATION_NAME, locationName)
            putBoolean(KEY_IS_GEO_LOCATION, isGeoLocation)
            putInt(KEY_BINDING_TYPE, bindingTypeBrowse)
            putObject(KEY_ITEM, landscapeItem)
            commentHex?.let { putString(KEY_COMMENT_HEX, it) }
            putBoolean(KEY_SCROLL_TO_COMMENTS, scrollToComments)
        }
    }

    /** The same bundle as [createLandscapeBundle]. */
    fun create(
        locationId: String,
        locationName: String,
        isGeoLocation: Boolean,
        landscapeItem: Parcelable,
        scrollToComments: Boolean = false,
        bindingTypeBrowse: Int = 1,
        commentHex: String? = null
    ): ValueMap = createLandscapeBundle(
        locationId, locationName, isGeoLocation, landscapeItem, scrollToComments, bindingTypeBrowse, commentHex
    )
}
