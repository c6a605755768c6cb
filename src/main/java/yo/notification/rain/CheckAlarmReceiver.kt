package yo.notification.rain

import app.notification.rain.rainNotificationController
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config2.Log2
import app.core.HostController

/**
 * Receives the morning rain-check alarm set by RainNotificationController (request code 40) and
 * hands it to the controller once the host model is loaded.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log2.debug(TAG, "onReceive: intent=%s", intent)
        val host = HostController.getInstance()
        host.whenLoaded {
            host.rainNotificationController.onAutomaticCheckAlarm()
        }
    }

    companion object {
        private const val TAG = "rain.CheckAlarmReceiver"
    }
}
