/*
 * Broadcast receiver that, for any intent it receives, logs and asks the shared host controller to
 * load its model with a HostLoadedTask.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.HostController
import app.config2.Log2

class BootReceiver:BroadcastReceiver() {

    override fun onReceive(context:Context, intent:Intent) {
        Log2.log("BootReceiver.onReceive()")
        HostController.getInstance().loadModelWith(HostLoadedTask())
    }

}
