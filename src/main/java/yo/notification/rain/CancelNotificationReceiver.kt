package yo.notification.rain

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config2.Log2

/**
 * Removes the umbrella reminder (notification id 32), at noon by alarm or when the reminder is
 * switched off (action "cancel").
 */
class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log2.debug(TAG, "onReceive: intent=%s", intent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val TAG = "rain.CancelNotificationReceiver"
        const val NOTIFICATION_ID = 32
    }
}
