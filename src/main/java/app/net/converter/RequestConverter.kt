/*
 * Retrofit request converter that encodes a value into a RequestBody through the shared
 * Serializer, using the content type and strategy fixed when it was built.
 */
package app.net.converter

import kotlinx.serialization.SerializationStrategy
import retrofit2.Converter
import okhttp3.RequestBody
import okhttp3.MediaType

internal class RequestConverter<T>(
        private val contentType: MediaType,
        private val saver: SerializationStrategy<in T>,
        private val serializer: Serializer
): Converter<T, RequestBody> {

    /**
     * All encoding work, including the choice of media type, is handed to
     * serializer.toRequestBody.
     */
    override fun convert(value: T): RequestBody =
            serializer.toRequestBody(contentType, saver, value)
}
