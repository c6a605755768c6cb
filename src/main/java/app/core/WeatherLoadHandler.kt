/*
 * Reacts to finished weather loads from WeatherManager's finish signal, from construction until
 * dispose. The listener drops failed or cancelled loads and loads without a download task, then
 * routes by request id. A "current" result resynchronises the clock correction from the server
 * time, checks the stored location and city digests against the response, and updates the home
 * provider ids. A "forecast" result only updates the home provider ids. Missing location info or a
 * digest mismatch schedules a DownloadLocationInfoWorker refresh.
 */
package app.core

import android.content.pm.PackageManager
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.TimeUtils
import app.device2.Assertions
import app.json.JsonConverter
import app.json2.JsonUtils
import app.location.LocationInfoCollection
import app.settings2.GeneralOptions
import app.util.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskEvent
import weather.WeatherDownloadTask
import weather.WeatherLoadTask
import weather.WeatherManager
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.model.repository.Options

internal class WeatherLoadHandler {
    /**
     * Casts the event to TaskEvent and its task to WeatherLoadTask, so any other event type on
     * this signal throws ClassCastException. Request ids other than "current" and "forecast" do
     * nothing.
     */
    private val listener = EventListener<Event> {
        it as TaskEvent
        val task = it.task as WeatherLoadTask
        val request = task.request
        if (task.error != null || task.isCancelled) return@EventListener
        val dt = task.downloadTask
        if (dt == null) {
            return@EventListener
        }
        if ("current" == request.requestId) {
            onCurrentLoaded(dt)
        }
        if ("forecast" == request.requestId) {
            onForecastLoaded(dt)
        }
    }

    /**
     * Adjusts the GMT correction from the server time of a successful download.
     */
    private fun syncServerTime(downloadTask: WeatherDownloadTask) {
        // Only successful downloads adjust the correction.
        if (!downloadTask.isSuccess) return

        // The downloaded element must convert to a JSON object, otherwise checkNotNull throws
        // IllegalStateException.
        val json = checkNotNull(downloadTask.element?.let { JsonConverter.toJsonObjectOrNull(it) })
        Dispatcher.getInstance().checkThread()

        val local = System.currentTimeMillis()
        val gmt = TimeUtils.parseTime(JsonUtils.getString(json, "serverTime"))
        // An unparseable serverTime is reported with the whole JSON attached and leaves the
        // correction unchanged.
        if (TimeUtils.isNaN(gmt)) {
            val logEntry = ErrorReporter.Companion
            logEntry.setExtra("json", JsonUtils.toJsonString(json))
            logEntry.captureException(IllegalStateException("serverTime is NaN"))
            return
        }
        // Both times are floored to whole minutes. Their difference becomes a rounded count of
        // 30-minute steps, so the correction is always a multiple of 30. For example, a server 90
        // minutes ahead gives 90 / 30 = 3 steps, so 90.
        val gmt2 = java.lang.Math.floor(gmt.toDouble() / 60000).toLong()
        val local2 = java.lang.Math.floor(local.toDouble() / 60000).toLong()
        val gmtDelta = MathUtils.roundToInt((gmt2 - local2).toInt() / 30.0f) * 30
        // TimeUtils, GeneralOptions and Options are written only when the correction actually
        // changes.
        if (TimeUtils.getGmtCorrection() == gmtDelta) {
            // gmt delta is valid
            return
        }
        Log2.info("Significant GMT difference between this computer and Skylark server.\ndelta: $gmtDelta min, gmt correction: ${gmtDelta} min\nserverGmt=$gmt\nlocalGmt=${local}")
        TimeUtils.setGmtCorrection(gmtDelta)

        GeneralOptions.setGmtCorrectionMinutes(gmtDelta)
        Options.write.apply()
    }

    private fun onCurrentLoaded(dt: WeatherDownloadTask) {
        syncServerTime(dt)
        handleCurrentWeatherLoaded(dt)
        updateHomeProvider("current", dt)
    }

    private fun onForecastLoaded(dt: WeatherDownloadTask) {
        updateHomeProvider("forecast", dt)
    }

    private fun updateHomeProvider(type: String, dt: WeatherDownloadTask) {
        val rc = Host.geti()
        val model = rc.model
        val userProfile = model.getUserProfile()
        // Nothing is done unless the profile has a fixed home. The id used below is still
        // getHomeLocationId.
        if (userProfile.getFixedHomeId() == null) return
        val homeId = userProfile.getHomeLocationId()
        // This one home id is reported as an error and never gets provider ids.
        if ("2640729" == homeId) {
            ErrorReporter.Companion.captureException(IllegalStateException("Oxford unexpected"))
            return
        }

        // filter out not home downloads
        if (!Assertions.isEqual(dt.request.locationId, homeId)) {
            return
        }
        // The first-home providers are created from the current home on first use. If they are
        // still null, the download is ignored.
        var providers = WeatherManager.firstHomeProviders
        if (providers == null) {
            providers = WeatherManager.setFirstHomeProviders(homeId)
        }
        if (providers == null) {
            return
        }
        val firstHomeId: String = providers.getFirstHomeId()
        // Providers tied to a different first home are left untouched; only a warning is logged.
        if (homeId != firstHomeId) {
            Log2.warn("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId)
            return
        }
        val info = LocationInfoCollection.getByIdOrThrow(homeId)

        var providerId: String? = info.serverInfo.getProviderId(type)
        // Sets providerId to null whenever it equals the default id.
        if (WeatherManager.getDefaultProviderId(type) == providerId) {
            Log2.warn("serverProviderId is the default one, serverProviderId reset to null")
            providerId = null
        }
        providers.setProviderId(type, providerId)

        WeatherManager.flushUpdate()
    }

    /**
     * Needs location info for the request's location. When it is absent, the problem is reported
     * and a location info download is scheduled instead of checking digests.
     */
    private fun handleCurrentWeatherLoaded(downloadTask: WeatherDownloadTask) {
        val json = checkNotNull(downloadTask.element?.let { JsonConverter.toJsonObjectOrNull(it) })
        val request = downloadTask.request
        val locationId = request.locationId
        val locationInfo = LocationInfoCollection.findById(locationId)
        if (locationInfo == null) {
            val logEntry = ErrorReporter.Companion
            logEntry.setExtra("id", request.locationId)
            logEntry.setExtra("resolvedId", locationId)
            logEntry.captureException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            DownloadLocationInfoWorker.schedule(locationId, "checkDigestChange")
            return
        }
        val info = locationInfo.serverInfo

        // The response's "location/digest" value is compared with the stored one. A null or empty
        // value is skipped by checkLocationDigest.
        val digest = JsonUtils.getString(JsonUtils.getObject(json, "location/digest"), "value")
        checkLocationDigest(locationId, digest)


        // city digest
        if (info.hasCity()) {
            var cityId = info.getCityId()
            // A location with a city must have a city id, otherwise this throws
            // IllegalStateException.
            if (cityId == null) throw IllegalStateException("cityId missing")
            val cityDigest = JsonUtils.getString(JsonUtils.getObject(json, "location/cityDigest"), "value")
            if (cityDigest != null) {
                checkLocationDigest(cityId, cityDigest)
            }
            else {
                // When the response has no city digest, the report carries the app's version name,
                // or "?" if the package lookup fails, and the city info is then downloaded.
                var version = "?"
                try {
                    val packageInfo = Host.geti().getContext().packageManager.getPackageInfo(Host.geti().getContext().packageName, 0)
                    version = packageInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    Log2.error(e)
                }
                val logEntry = ErrorReporter.Companion
                logEntry.setExtra("cityId", cityId)
                logEntry.setExtra("resolvedId", locationId)
                logEntry.setExtra("version", version)

                logEntry.captureException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))

                DownloadLocationInfoWorker.schedule(cityId, "checkDigestChange")
            }
        }
    }

    /**
     * A null or empty digest means there is nothing to compare. The location is looked up with
     * getByIdOrThrow. A differing stored digest schedules a download tagged
     * newDigestReceivedWithWeather.
     */
    private fun checkLocationDigest(locationId: String, digest: String?) {
        if (digest == null || "" == digest) {
            return
        }
        val info = LocationInfoCollection.getByIdOrThrow(locationId)
        if (!Assertions.isEqual(info.serverInfo.getDigest(), digest)) {
            Log2.warn("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + info.serverInfo.getDigest())
            DownloadLocationInfoWorker.schedule(locationId, "newDigestReceivedWithWeather")
        }
    }

    /**
     * Runs after the listener property is initialised, since Kotlin runs property initialisers and
     * init blocks in declaration order. The handler receives events as soon as it is built.
     */
    init {
        WeatherManager.weatherTaskFinishSignal.add(listener)
    }

    /**
     * Removes the same listener instance that init added, so later loads are no longer handled
     * here.
     */
    fun dispose() {
        WeatherManager.weatherTaskFinishSignal.remove(listener)
    }
}
