package yo.lib.mp.model.location

/**
 * A location was to be added to the recent locations, which already hold it.
 */
class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
