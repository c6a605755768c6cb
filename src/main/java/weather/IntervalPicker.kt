/*
 * Picks the most severe of several forecast intervals by ranking each one's weather: a hail
 * intensity weighs 3, a "hail" or "rain" weather code weighs 2, and anything else weighs 1.
 */
package weather

object IntervalPicker {
    @JvmStatic
    fun severityOf(s: String?) = when (s) {
        "hail", "rain" -> 2
        else -> 1
    }

    private fun weightOf(weather: CurrentWeather) = if (weather.sky.intensity.isHail()) {
        3
    } else {
        severityOf(weather.sky.weatherType.code)
    }

    @JvmStatic
    fun selectMostSevere(intervals: List<ForecastInterval>): ForecastInterval {
        // An empty list fails with IllegalStateException; a single element is returned as it is.
        check(intervals.isNotEmpty()) { "List empty" }
        if (intervals.size == 1) return intervals[0]
        var selected: ForecastInterval? = null
        for (candidate in intervals) {
            val selectedCurrent = selected
            if (selectedCurrent != null) {
                val w1 = weightOf(selectedCurrent.weather)
                val w2 = weightOf(candidate.weather)
                val t1 = selectedCurrent.weather.sky.weatherType
                val t1Precip = t1.isSnowy() || t1.isRainy() || t1.isHailing()
                // A higher weight always wins. On equal weights the later interval wins only when
                // the kept one is a snowy, rainy or hailing type and compareIntensity rates it
                // lower; other ties keep the earlier interval. Example: weights 1, 3, 2 pick the
                // second.
                if (w2 == w1
                    && t1Precip
                    && WeatherFormatter.compareIntensity(selectedCurrent.weather.sky.weatherType.intensity, candidate.weather.sky.weatherType.intensity) < 0
                    ) {
                    selected = candidate
                }
                if (w2 > w1) {
                    selected = candidate
                }
            }
            else {
                selected = candidate
            }
        }
        return selected!!
    }
}
