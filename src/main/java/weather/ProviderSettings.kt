/*
 * Keeps the first home id and the provider ids chosen for current and forecast requests, read from
 * and written to a JSON object with the same keys. create builds an instance from JSON.
 * setProviderId tells the owning WeatherManager through markDirty whenever a stored id actually
 * changes.
 */
package weather

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.config2.ErrorReporter

class ProviderSettings(private val host: WeatherManager, firstHomeId: String?) {

    private val myProviders = HashMap<String?, String?>()
    private val myFirstHomeId: String

    init{
        // A null id fails with IllegalStateException, so create reports the problem and returns
        // null before reaching here.
        check(firstHomeId != null) { "firstHomeId is null" }
        myFirstHomeId = firstHomeId
    }

    private fun refresh() {
        host.markDirty()
    }

    companion object Factory{
        fun create(host: WeatherManager,  json: JsonObject?): ProviderSettings? {
            // Returns null for null JSON; a missing firstHomeId sends the whole JSON through
            // ErrorReporter and also yields null rather than throwing.
            if (json == null) return null
            val firstHomeId: String = JsonUtils.getString(json, "firstHomeId")
                ?: run {
                    val reporter = ErrorReporter
                    reporter.add("json", JsonUtils.toJsonString(json))
                    reporter.report(IllegalStateException("firstHomeId missing"))
                    return null
                }
            val result = ProviderSettings(host,  firstHomeId)
            result.readProviders(json)
            return result }

    }

    private fun readProviders(json: JsonObject) {
        myProviders["current"] = JsonUtils.getString(json, "currentProviderId")
        myProviders["forecast"] = JsonUtils.getString(json, "forecastProviderId")
    }

    fun getFirstHomeId(): String {
        return myFirstHomeId
    }

    fun getProviderId(requestId: String): String? {
        // Only request ids listed in WeatherRequest.weatherTypes are allowed; any other id fails
        // with IllegalStateException.
        check(WeatherRequest.weatherTypes.contains(requestId)) { "Unexpected requestId=$requestId" }
        return myProviders[requestId]
    }

    fun setProviderId(requestId: String, value: String?) {
        check(WeatherRequest.weatherTypes.contains(requestId)) { "Unexpected requestId=$requestId" }
        val oldValue = getProviderId(requestId)
        // Setting the same value again skips markDirty, so the host is marked only on real
        // changes.
        if (oldValue == value) return
        myProviders[requestId] = value
        refresh()
    }

    fun writeTo(map: MutableMap<String, JsonElement>) {
        val myFirstHomeId = myFirstHomeId
        check(myFirstHomeId != null) { "myFirstHomeId is null" }
        JsonUtils.putString(map, "firstHomeId", myFirstHomeId)
        JsonUtils.putString(map, "currentProviderId", myProviders["current"])
        JsonUtils.putString(map, "forecastProviderId", myProviders["forecast"])
    }



}
