/*
 * Computes the full set of background weather downloads and reconciles WorkManager with it on
 * every trigger. scheduleDownloads collects keys named "locationId/requestId" from every widget,
 * and from the home location while a notification or wallpaper is active. It cancels unfinished
 * tagged work that is not registered under one of those names, then schedules a
 * WeatherDownloadWorker per key. start runs this once and then subscribes six listeners, each of
 * which reruns the whole computation. Each run also records whether current and forecast downloads
 * are on for the home.
 */
package app.host.download

import android.annotation.TargetApi
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.alarms.DeviceUtils
import app.common.AppLog
import app.config2.ErrorReporter
import app.config2.Log2
import app.core.Host
import app.location.LocationChange
import app.location.LocationIds2
import app.location.LocationInfoCollection
import app.settings2.NotificationOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import yo.host.work.WeatherDownloadWorker
import yo.lib.model.repository.Options
import java.util.UUID

/**
 * Schedules background weather downloads (WeatherDownloadWorker) and reschedules them
 * when one of these changes:
 * ongoing notification switch
 * wallpaper installed switch
 * widget infos
 * settings (aggressive background download)
 * options
 * home location
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DownloadScheduler {
    /**
     * Recomputed on each enabled run of scheduleDownloads. The disabled branch returns before
     * resetting them, so they keep their previous values.
     */
    private var forecastEnabled = false
    private var currentEnabled = false
    /**
     * Cleared by settingsListener only when background download is forbidden and the named flag is
     * set. It is true until the settings first change.
     */
    private var enabled: Boolean = true

    /**
     * Keys with the same location and request share uniqueName, so only one download per pair is
     * kept. clientItem records the client that added the key first.
     */
    private class DownloadKey internal constructor(private val locationId: String, private val requestId: String, private val clientItem: String) {

        fun getLocationId(): String {
            return locationId
        }

        fun getRequestId(): String {
            return requestId
        }

        fun getClientItem(): String {
            return clientItem
        }

        val uniqueName: String
            get() = locationId + "/" + requestId

    }

    /**
     * Each listener only logs and recomputes everything. The values it logs are not used in the
     * decision.
     */
    private val ongoingNotificationListener = EventListener<Event> { event: Event ->
        val notificationActive = Host.geti().isNotificationShown()
        AppLog.log("onOngoingNotificationSwitch(), b=$notificationActive")
        scheduleDownloads()
    }

    private val wallpaperInstalledListener = EventListener<Event> { event: Event ->
        val wallpaperActive = Host.geti().hasActiveWork()
        AppLog.log("onWallpaperInstalledSwitch(), b=$wallpaperActive")
        scheduleDownloads()
    }

    private val widgetInfosListener = EventListener<Any> { event: Any ->
        AppLog.log("onWidgetInfosChange()")
        scheduleDownloads()
    }

    private val settingsListener = EventListener<Any> { event: Any ->
        val store = Host.geti().getSettingsStore()
        // For example, with background download forbidden but the flag unset, enabled stays true
        // and downloads keep being scheduled.
        val disabled = store.isBackgroundDownloadForbidden && store.getFlag("disable_job_controller_if_aggressive_background_download_allowed")
        enabled = !disabled
        scheduleDownloads()
    }

    private val optionsReadListener = EventListener<Event> { event: Event ->
        scheduleDownloads()
    }

    /**
     * Casts the event value to LocationChange, so a different value type throws. Only home changes
     * trigger a reschedule.
     */
    private val homeListener = EventListener<Event> { event: Event ->
        if (((event as ValueEvent).value as LocationChange).homeChanged) scheduleDownloads()
    }

    private fun scheduleDownloads() {
        val workManager = WorkManager.getInstance(Host.geti().getContext())
        val locationManager = Host.geti().model.getUserProfile()
        val workQuery = workManager.getWorkInfosByTag(WeatherDownloadWorker.TAG)
        if (!enabled) {
            // When disabled, all unfinished work is cancelled, queued work included.
            val workInfos = workQuery.get()
            for (workInfo in workInfos) {
                if (!workInfo.state.isFinished) {
                    workManager.cancelWorkById(workInfo.id)
                }
            }
            return
        }
        val model = Host.geti().model
        val tasks = HashMap<String, DownloadKey>()
        val notificationShown = Host.geti().isNotificationShown()
        val wallpaperShown = Host.geti().hasActiveWork()
        currentEnabled = false
        forecastEnabled = false
        // Wallpaper wins when both the wallpaper and the notification are active. The else branch
        // cannot be reached, because the outer condition guarantees one of them is true.
        if (notificationShown || wallpaperShown) {
            val clientItem = when {
                wallpaperShown -> {
                    "wallpaper"
                }
                notificationShown -> {
                    "notification"
                }
                else -> {
                    throw IllegalStateException("Unexpected clientItem")
                }
            }
            currentEnabled = true
            val key = DownloadKey(locationManager.getHomeLocationId(), "current", clientItem)
            tasks[key.uniqueName] = key

            // The home forecast is added only when notification options enable forecasts, even if
            // only the wallpaper is active.
            if (NotificationOptions.isForecastEnabled()) {
                forecastEnabled = true
                val key2 = DownloadKey(locationManager.getHomeLocationId(), "forecast", clientItem)
                tasks[key2.uniqueName] = key2
            }
        }
        val widgets = model.getLocationsList().widgets
        for (i in widgets.indices) {
            val info = widgets[i]
            // A "#home" widget turns on current for the home, and forecast too when its provider
            // is 3 or 6, even with no notification or wallpaper.
            val isHome = "#home" == info.locationId
            if (isHome) {
                currentEnabled = true
            }

            // The widget id is made global and resolved, so an unresolvable id throws
            // IllegalStateException from checkNotNull. Resolving lets a home widget land on the
            // same key as the home notification.
            val id = checkNotNull(locationManager.resolveId(LocationIds2.toGlobalId(info.locationId)))

            val ck = id + "/current"
            // An existing key is reused with its clientItem. For example, with the wallpaper
            // active and a home widget, the home current key stays "wallpaper". ck follows the
            // uniqueName format, so the lookup matches.
            val key: DownloadKey = tasks[ck] ?: DownloadKey(id, "current", "widget")
            tasks[ck] = key
            if (info.providerId == 3 || info.providerId == 6) {
                if (isHome) {
                    forecastEnabled = true
                }
                val fk = id + "/forecast"
                val forecastTask = tasks.get(fk)
                    ?: DownloadKey(id, "forecast", "widget")
                tasks.put(fk, forecastTask)
            }
        }
        // Ids of all work already registered under the kept unique names, finished or not. These
        // are exempt from the cancellation pass below.
        val uuids = LinkedHashSet<UUID>()
        for (task in tasks.values) {
            val workQuery = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.getUniqueWorkName(task.getLocationId(), task.getRequestId()))
            val workInfos = workQuery.get()
            for (workInfo in workInfos) {
                uuids.add(workInfo.id)
            }
        }
        val workInfos = workQuery.get()
        for (workInfo in workInfos) {
            // Any other unfinished tagged work is for a location or request no longer in the set,
            // and it is cancelled with a warning.
            if (!uuids.contains(workInfo.id) && !workInfo.state.isFinished) {
                workManager.cancelWorkById(workInfo.id)
                Log2.warn("work cancelled " + workInfo)
            }
        }
        // Scheduling happens only when DeviceUtils.atLeastLollipop is true. The cancellation above
        // runs either way.
        if (DeviceUtils.atLeastLollipop) {
            for (task in tasks.values) {
                val info = LocationInfoCollection.findById(task.getLocationId())
                // A key without location info is reported with its fields and skipped, while the
                // other keys are still scheduled.
                if (info == null) {
                    val logEntry = ErrorReporter.Companion
                    logEntry.setExtra("locationId", task.getLocationId())
                    logEntry.setExtra("clientItem", task.getClientItem())
                    logEntry.setExtra("requestId", task.getRequestId())
                    logEntry.captureException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.schedule(task.getLocationId(), task.getRequestId(), task.getClientItem())
            }
        }
    }

    /**
     * Schedules once with the current state before subscribing, so downloads are set up even if no
     * change event ever fires.
     */
    fun start() {
        scheduleDownloads()
        listen()
    }

    private fun listen() {
        val rc = Host.geti()
        val model = rc.model
        rc.deferredTasks.add(ongoingNotificationListener)
        rc.deferredHomeTasks.add(wallpaperInstalledListener)
        model.getLocationsList().changeNotifier.add(widgetInfosListener)
        rc.getSettingsStore().configChanged.add(settingsListener)
        Options.read.onChange.add(optionsReadListener)
        model.getUserProfile().onChange.add(homeListener)
    }

    /**
     * For the current home
     */
    fun isCurrentEnabled(): Boolean {
        // False before the first enabled run. Afterwards it is true when the last enabled run
        // keyed home current for a notification, the wallpaper or a "#home" widget.
        return currentEnabled
    }

    /**
     * For the current home
     */
    fun isForecastEnabled(): Boolean {
        // False before the first enabled run. Afterwards it is true when the last enabled run
        // enabled home forecasts for a notification or the wallpaper, or a "#home" widget uses
        // provider 3 or 6.
        return forecastEnabled
    }
}
