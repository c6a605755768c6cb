package util.timer

/**
 * Model side of the location search view.
 */
class LocationSearchModel {

    /**
     * What the search view shows.
     */
    enum class ViewState {
        STATE_NOT_SET,
        STATE_DEFAULT,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION,
        STATE_HOME_SEARCH,
        STATE_NO_RESULTS,
        STATE_ERROR,
        STATE_PROGRESS
    }
}
