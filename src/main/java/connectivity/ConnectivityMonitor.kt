package connectivity

import state.ConnectivityState

/**
 * Tells whether the device has a network connection now.
 */
object ConnectivityMonitor {
    @JvmStatic
    fun isConnected(): Boolean = ConnectivityState.isConnected()
}
