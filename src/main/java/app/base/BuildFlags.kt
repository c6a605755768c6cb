package app.base

/**
 * Features switched on or off for a build.
 */
object BuildFlags {
    /**
     * Share a square picture in portrait orientation.
     */
    @JvmField
    var squareShareEnabled = false

    /**
     * Offer the old landscape organizer in the debug menu.
     */
    @JvmField
    var legacyOrganizer = false
}
