@file:JvmName("HttpClient")

package net

import okhttp3.OkHttpClient

/**
 * The shared HTTP client.
 */
fun httpClient(): OkHttpClient = NetClient.getClient()
