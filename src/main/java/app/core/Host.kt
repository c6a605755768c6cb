package app.core

/**
 * Short access to the process host for Kotlin callers: Host.geti(), Host.get() and Host.instance
 * all return the HostController made by the Application.
 */
object Host {
    @JvmStatic
    fun geti(): HostController = HostController.getInstance()

    @JvmStatic
    fun get(): HostController = HostController.getInstance()

    @JvmStatic
    val instance: HostController
        get() = HostController.getInstance()
}
