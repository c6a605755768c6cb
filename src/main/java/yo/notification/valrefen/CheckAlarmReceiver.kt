package yo.notification.valrefen

import app.valrefen.valreFenNotificationController
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config2.Log2
import app.core.HostController

/**
 * Receives the daily temperature-leap check alarm set by ValreFenNotificationController (request
 * code 41) and hands it to the controller once the host model is loaded.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log2.debug(TAG, "onReceive: intent=%s", intent)
        val host = HostController.getInstance()
        host.whenLoaded {
            host.valreFenNotificationController.onAlarm()
        }
    }

    companion object {
        private const val TAG = "valrefen.CheckAlarmReceiver"
    }
}
