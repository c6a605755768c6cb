package net

import okhttp3.OkHttpClient

/**
 * The shared HTTP client for web clients built on Retrofit.
 */
object HttpClientProvider {

    @JvmStatic
    fun getClient(): OkHttpClient? = NetClient.getClient()
}
