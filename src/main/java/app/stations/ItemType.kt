package app.stations

/**
 * Row kinds of the provider and station lists; the list adapter uses the ordinals as view types.
 */
enum class ItemType {
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
