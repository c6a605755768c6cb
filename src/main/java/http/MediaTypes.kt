package http

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Media types for request and response bodies.
 */
object MediaTypes {
    @JvmStatic
    fun parse(type: String): MediaType = type.toMediaType()

    @JvmField
    val JSON: MediaType = "application/json".toMediaType()
}
