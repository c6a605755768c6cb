package app.stations

/**
 * A provider row: the provider id, its title and summary, and the weather loaded for it (null
 * while loading).
 */
class ProviderItem(id: String, title: String, summary: CharSequence?) : LocationListItem(id, title, summary) {

    val providerId: String
        get() = itemId

    fun updateWeather(weather: WeatherData?) {
        this.weather = weather
    }
}
