package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import rs.lib.mp.event.Signal

/**
 * Tells when the screen goes on or off. [screenEvent] gets true when the screen turns on and
 * false when it turns off; the system broadcasts are received once [start] was called.
 */
class ScreenStateNotifier private constructor() {
    @JvmField
    val screenEvent = Signal<Any>()

    var isScreenOn: Boolean = true
        private set

    private var receiver: BroadcastReceiver? = null

    fun start(context: Context) {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> setScreenOn(true)
                    Intent.ACTION_SCREEN_OFF -> setScreenOn(false)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        context.applicationContext.registerReceiver(r, filter)
        receiver = r
    }

    fun stop(context: Context) {
        val r = receiver ?: return
        context.applicationContext.unregisterReceiver(r)
        receiver = null
    }

    private fun setScreenOn(on: Boolean) {
        if (isScreenOn == on) return
        isScreenOn = on
        screenEvent.dispatch(on)
    }

    companion object {
        @JvmStatic
        val instance = ScreenStateNotifier()
    }
}
