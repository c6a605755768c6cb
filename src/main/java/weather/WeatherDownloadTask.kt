/*
 * Downloads and validates the weather JSON for one WeatherRequest. The request URL is built in the
 * companion object, because it must exist before the JsonDownloadTask superclass is constructed.
 * doStart notifies WeatherManager and then starts the download. onTextReady checks the parsed
 * result and ends the task with an error when the body is not an object or weather/updateTime is
 * not a parsable time. doFinish runs the superclass finish first and then reports the task to
 * WeatherManager.
 */
package weather

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.datetime.TimeUtils
import app.i18n.Localization
import app.json.JsonConverter
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import app.math.AppUtil
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.task2.TaskEvent
import server.ServerConfig

class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(buildRequestUrl(request)) {

    init {
        // A refreshing request sets forceReload and also adds "&manual" to the URL.
        forceReload = request.refreshing
        name = "WeatherDownloadTask@" + hashCode()
    }

    override fun onTextReady() {
        log("doJsonComplete()")

        val json = checkNotNull(element)
        if (json !is JsonObject) {
            ErrorReporter.LogEntry.report(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", Localization.translate("Error"), "Not a json object"))
            return
        }
        val rootObj = JsonConverter.toJsonObject(json)
        val updateTimeString = JsonUtils.getString(
            JsonUtils.getObject(rootObj, "weather/updateTime"), "value")

        if (TimeUtils.isUnset(TimeUtils.parseTime(updateTimeString))) {
            ErrorReporter.LogEntry.run {
                put("updateTimeString", updateTimeString)
                put("url", url)
                val exception = IllegalStateException("updateTime missing")
                // With debug flags on the exception is thrown, so errorFinish below is reached
                // only in non-debug runs.
                if (DebugFlags.enabled) throw exception else report(exception)
                errorFinish(RsError("error", Localization.translate("Update error")))
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        super.doFinish(e)
        WeatherManager.onWeatherDownloaded(this)
    }

    override fun doStart() {
        log("doStart(), url=" + url)
        WeatherManager.onWeatherDownloadStart(this)
        super.doStart()
    }

    /**
     * Left empty, so the log calls in this class produce no output.
     */
    override fun log(message: String) {
    }

    companion object {
        private fun buildRequestUrl(request: WeatherRequest): String {
            // An empty "gn:" id is only reported; the URL is still built and returned.
            if (request.locationId == "gn:") {
                ErrorReporter.LogEntry.put("locationId", request.locationId)
                ErrorReporter.LogEntry.report(IllegalArgumentException("unexpected locationId"))
            }

            // With no optional fields, no params, server version 0 and no server params, the
            // result is indexUrl?request=R&location=L&output=json&format=2 followed by
            // clientParam.
            var url = ServerConfig.instance.indexUrl + "?" + "request=" + request.requestId
            url += "&location=" + request.locationId
            if (request.cacheKey != null) {
                url += "&" + "provider=" + request.cacheKey
            }
            if (request.stationId != null) {
                url += "&" + "station=" + request.stationId
            }
            val params = HashMap<String, String>()
            // request.params are copied first, so the force_update and no_cache entries added
            // below replace any entries with the same key.
            params.putAll(request.params)
            if (request.isIgnoreServerCache) {
                params["force_update"] = "true"
            }
            if (request.isActive) {
                params["no_cache"] = AppUtil.toHexId()
            }
            for (key in params.keys) {
                val value = params[key]
                url += "&$key=$value"
            }
            val serverConfigParams = ServerConfig.params
            for (key in serverConfigParams.keys) {
                val value = serverConfigParams[key]
                // A server param with a null value is appended as a bare key with no "=".
                url += if (value != null) "&$key=$value" else "&$key"
            }

            val version = ServerConfig.version
            if (version != 0) {
                url += "&version=$version"
            }
            if (request.fromServer) url += "&background"
            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem
            }
            url += "&output=json"
            url += "&format=2"
            if (request.refreshing) {
                url += "&manual"
            }
            url += ServerConfig.instance.clientParam
            return url
        }
    }
}
