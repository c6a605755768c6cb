package app.state

import net.NetClient
import okhttp3.OkHttpClient

/**
 * The HTTP client the Retrofit web clients share.
 */
object HttpClients {

    @JvmStatic
    fun shared(): OkHttpClient = NetClient.getClient()

    @JvmStatic
    fun get(): OkHttpClient = shared()
}
