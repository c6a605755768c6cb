package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.AppContext
import rs.lib.mp.event.Signal

/**
 * Whether the device has a network connection. onChange fires (on the thread Android reports
 * on) whenever the state flips; listeners read isConnected again.
 */
object ConnectionState {
    @JvmField
    val onChange = Signal<Any>()

    @Volatile
    private var connected: Boolean? = null
    private var isCallbackRegistered = false

    @JvmStatic
    val isConnected: Boolean
        get() {
            ensureCallback()
            return connected ?: readState().also { connected = it }
        }

    private fun readState(): Boolean {
        if (!AppContext.isInitialized()) return false
        return AppContext.getInstance().isOnline()
    }

    /**
     * Follows the default network from the first read on, so later changes reach onChange.
     */
    @Synchronized
    private fun ensureCallback() {
        if (isCallbackRegistered || !AppContext.isInitialized()) return
        val cm = AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        isCallbackRegistered = true
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update()
            override fun onLost(network: Network) = update()
        })
    }

    /**
     * Reads the state again and fires onChange when it differs from the last one.
     */
    @JvmStatic
    fun update() {
        val value = readState()
        if (connected == value) return
        connected = value
        onChange.dispatch(null)
    }
}
