package app.net.converter

import retrofit2.Converter
import s3.d0_2

/**
 * Decodes Retrofit response bodies through the serializer, using the loader resolved for the
 * method's declared type.
 */
internal class ResponseConverter<T : Any>(
    private val loader: j3.a_2<T>,
    private val serializer: Serializer
): Converter<d0_2, T> {

    override fun convert(value: d0_2): T = serializer.fromResponseBody(loader, value)
}
