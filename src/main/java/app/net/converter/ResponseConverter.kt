/*
 * Retrofit response converter that decodes a ResponseBody into T by passing the stored strategy
 * and the body to the shared Serializer.
 */
package app.net.converter

import retrofit2.Converter
import okhttp3.ResponseBody

internal class ResponseConverter<T : Any>(
    private val loader: kotlinx.serialization.DeserializationStrategy<T>,
    private val serializer: Serializer
): Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T = serializer.fromResponseBody(loader, value)
}
