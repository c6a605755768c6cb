package radar

/**
 * Region of the radar location; [apiValue] is the string passed in the "extra_loc_cat" extra.
 */
enum class LocationCategory(val apiValue: String) {
    UNITED_STATES("us"),
    EUROPE("europe"),
    OTHER("other");

    val key: String
        get() = apiValue
}
