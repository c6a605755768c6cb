package app.net.converter

import j3.g_2
import retrofit2.Converter
import s3.b0_2
import s3.v_2

/**
 * Encodes request values with the serializer, always under the single content type given here.
 */
internal class RequestConverter<T>(
        private val contentType: v_2,
        private val saver: g_2<in T>,
        private val serializer: Serializer
): Converter<T, b0_2> {

    override fun convert(value: T): b0_2 =
            serializer.toRequestBody(contentType, saver, value)
}
