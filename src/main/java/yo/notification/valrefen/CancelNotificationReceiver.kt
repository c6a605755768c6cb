/*
 * Any broadcast to this receiver, whatever its intent or action, cancels notification 33 through
 * the system NotificationManager.
 */
package yo.notification.valrefen

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config2.Log2

/**
 * Removes the sudden warming/cooling notification (id 33) at 01:00 local time of the next day.
 */
class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log2.debug(TAG, "onReceive: intent=%s", intent)
        // getSystemService can return null, so the cast is nullable and cancel is then skipped.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val TAG = "valrefen.CancelNotificationReceiver"
        /**
         * cancel removes only a notification posted with this same id and no tag.
         */
        const val NOTIFICATION_ID = 33
    }
}
