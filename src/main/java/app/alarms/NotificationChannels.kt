package app.alarms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates notification channels (API 26 on; before that channels don't exist).
 */
object NotificationChannels {
    /**
     * Makes sure the channel exists, with this name and description. importance is one of
     * NotificationManager.IMPORTANCE_* (2 low, 3 default, 4 high).
     */
    @JvmStatic
    fun ensureChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(id) ?: NotificationChannel(id, name, importance)
        channel.name = name
        if (description != null) {
            channel.description = description
        }
        manager.createNotificationChannel(channel)
    }
}
