package app.net.converter

import retrofit2.Converter
import retrofit2.Retrofit
import s3.b0_2
import s3.d0_2
import s3.v_2
import java.lang.reflect.Type

internal class SerializationConverterFactory(
    private val contentType: v_2,
    private val serializer: Serializer
): Converter.Factory() {
    override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<Annotation>,
            methodAnnotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<*, b0_2> {
        // Never returns null, so Retrofit uses this factory for every body type it is asked about.
        // The loader is resolved per declared type.
        val loader = serializer.serializer(type)
        return RequestConverter(contentType, loader, serializer)
    }

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<d0_2, *> {
        val loader = serializer.serializer(type)
        return ResponseConverter(loader, serializer)
    }
}
