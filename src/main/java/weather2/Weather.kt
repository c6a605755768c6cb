/*
 * Holds one location's formatted temperature, weather icon index and whether its record is
 * updated.
 */
package weather2

data class Weather(
    var temperature: String,
    var iconIndex: Int,
    val isUpdated: Boolean,
)
