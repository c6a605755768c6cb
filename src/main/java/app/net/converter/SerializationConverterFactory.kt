/*
 * Retrofit converter factory that builds request and response converters from kotlinx
 * serialization strategies. For each Java Type that Retrofit asks about, it looks up a strategy on
 * the shared Serializer. It then wraps that strategy in a RequestConverter or ResponseConverter.
 * Both kinds of converter share this factory's Serializer instance.
 */
package app.net.converter

import retrofit2.Converter
import retrofit2.Retrofit
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.MediaType
import java.lang.reflect.Type

internal class SerializationConverterFactory(
    private val contentType: MediaType,
    private val serializer: Serializer
): Converter.Factory() {
    override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<Annotation>,
            methodAnnotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<*, RequestBody> {
        // Neither method returns null, so the factory always offers a converter for any type
        // Retrofit asks it about.
        val loader = serializer.serializer(type)
        return RequestConverter(contentType, loader, serializer)
    }

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        // The same lookup feeds the response side, where the strategy serves as the
        // DeserializationStrategy for decoding.
        val loader = serializer.serializer(type)
        return ResponseConverter(loader, serializer)
    }
}
