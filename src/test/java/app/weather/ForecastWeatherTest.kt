package app.weather

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Test

class ForecastWeatherTest {
    /** A forecast whose every interval is marked unknown is read without a crash and gives no intervals. */
    @Test
    fun forecastWithOnlyUnknownIntervalsIsRead() {
        val record = ForecastWeather("gn:2643743", "forecast", "foreca")
        val json = Json.parseToJsonElement(
            """{"intervals":{"interval":[{"start":"2026-12-17T12:00:00Z","unknown":"true"}],"finish":"2026-12-17T13:00:00Z"}}""")
        record.updateFrom(json.jsonObject)
        assertTrue(record.intervals.isEmpty())
    }
}
