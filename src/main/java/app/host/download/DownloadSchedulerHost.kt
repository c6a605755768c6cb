@file:JvmName("DownloadSchedulerHost")

package app.host.download

import app.core.HostController

/**
 * The host's one background-download scheduler, made and started on first use (after the host
 * model is loaded); workers read which home downloads it keeps (isCurrentEnabled/isForecastEnabled).
 */
private var downloadScheduler: DownloadScheduler? = null

val HostController.alarmController: DownloadScheduler
    get() {
        var scheduler = downloadScheduler
        if (scheduler == null) {
            scheduler = DownloadScheduler()
            downloadScheduler = scheduler
            scheduler.start()
        }
        return scheduler
    }
