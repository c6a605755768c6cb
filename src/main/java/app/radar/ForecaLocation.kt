package app.radar

/**
 * Radar image layer of the tile server: [id] is the image id in tile urls, [code] names the layer
 * in the capabilities response, [layerId] tells the overlays apart.
 */
enum class ForecaLocation(val id: Int, val code: String, val layerId: String) {
    FORECA_PRECIP_OBSERVATION(1, "precip-observation", "observation"),
    FORECA_PRECIP_FORECAST(2, "precip-forecast", "forecast");

    companion object {
        fun findByCode(code: String?): ForecaLocation? = values().firstOrNull { it.code == code }
    }
}
