@file:JvmName("HostNotifications")

package app.notification

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.core.HostController
import app.device.DeviceInfo
import app.notification.rain.rainNotificationController
import app.settings2.NotificationOptions
import app.valrefen.valreFenNotificationController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.host.service.OngoingNotificationService
import yo.lib.model.repository.Options

/**
 * Starts the host's notifications once its model is loaded (never on TV): the umbrella and the
 * sudden warming/cooling controllers, and the ongoing temperature notification's service while
 * notifications are on. An options change starts or stops that service.
 */
fun startNotifications(host: HostController) {
    if (DeviceInfo.isTv) return
    host.rainNotificationController.start()
    host.valreFenNotificationController.start()
    val context = host.context
    validateOngoingService(context)
    optionsListener?.let { Options.read.onChange.remove(it) }
    val listener = EventListener<Event> { validateOngoingService(context) }
    optionsListener = listener
    Options.read.onChange.add(listener)
}

private var optionsListener: EventListener<Event>? = null

private fun validateOngoingService(context: Context) {
    val intent = Intent(context, OngoingNotificationService::class.java)
    if (NotificationOptions.isNotificationsEnabled()) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.stopService(intent)
    }
}
