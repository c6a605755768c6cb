package app.location2

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.config2.Log2
import app.task.GeoLocation
import core.AppContext

/**
 * The pending download of the location info for a new device position ("#home" follows the
 * device): setLocation hands the fix to a background worker (DownloadGeoLocationInfoWorker),
 * clear drops it. While a fix is pending the downloader is enabled.
 */
class WorkerLocationInfoDownloader {
    private var location: GeoLocation? = null
    private var isBackground = false

    fun isEnabled(): Boolean = location != null

    fun getLocation(): GeoLocation? = location

    /**
     * Schedules the download of the location info for location; a download still pending is
     * replaced.
     */
    fun setLocation(location: GeoLocation, isBackground: Boolean) {
        this.location = location
        this.isBackground = isBackground
        Log2.log("WorkerLocationInfoDownloader.setLocation(), " + location.latitude + "," + location.longitude + ", background=" + isBackground)
        // The input keys are the ones DownloadGeoLocationInfoWorker reads.
        val data = Data.Builder()
            .putDouble("latitude", location.latitude)
            .putDouble("longitude", location.longitude)
            .putDouble("altitude", location.platformLocation().altitude)
            .putDouble("accuracy", location.accuracy.toDouble())
            .putString("clientItem", CLIENT_ITEM)
            .build()
        val request = OneTimeWorkRequest.Builder(workerClass()).setInputData(data).build()
        WorkManager.getInstance(AppContext.getInstance().context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun clear() {
        if (location == null) return
        location = null
        WorkManager.getInstance(AppContext.getInstance().context).cancelUniqueWork(WORK_NAME)
    }

    override fun toString(): String {
        return "WorkerLocationInfoDownloader(location=$location, background=$isBackground)"
    }

    companion object {
        /**
         * Names the client of the download in the server request.
         */
        const val CLIENT_ITEM = "geo_location"

        const val WORK_NAME = "download-geo-location-info"

        /**
         * The worker (yo.host.work, the workers' part) is found by name, as WorkManager itself
         * names the worker of a request.
         */
        private fun workerClass(): Class<out ListenableWorker> =
            Class.forName("yo.host.work.DownloadGeoLocationInfoWorker").asSubclass(ListenableWorker::class.java)
    }
}
