package app.location2

import android.location.Location
import app.config2.Log2
import yo.host.work.DownloadGeoLocationInfoWorker

/**
 * The pending download of the location info for a new device position ("#home" follows the
 * device): setLocation hands the fix to a background worker (DownloadGeoLocationInfoWorker),
 * clear drops it. While a fix is pending the downloader is enabled.
 */
class WorkerLocationInfoDownloader {
    private var location: Location? = null
    private var isBackground = false

    fun isEnabled(): Boolean = location != null

    fun getLocation(): Location? = location

    /**
     * Schedules the download of the location info for location; a download still pending is
     * replaced.
     */
    fun setLocation(location: Location, isBackground: Boolean) {
        this.location = location
        this.isBackground = isBackground
        Log2.log("WorkerLocationInfoDownloader.setLocation(), " + location.latitude + "," + location.longitude + ", background=" + isBackground)
        DownloadGeoLocationInfoWorker.scheduleDownload(
            location.latitude,
            location.longitude,
            location.altitude,
            location.accuracy,
            CLIENT_ITEM
        )
    }

    fun clear() {
        if (location == null) return
        location = null
        DownloadGeoLocationInfoWorker.cancelScheduledWork()
    }

    override fun toString(): String {
        return "WorkerLocationInfoDownloader(location=$location, background=$isBackground)"
    }

    companion object {
        /**
         * Names the client of the download in the server request.
         */
        const val CLIENT_ITEM = "geo_location"
    }
}
