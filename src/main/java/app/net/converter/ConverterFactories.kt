package app.net.converter

import j3.k_2
import retrofit2.Converter
import s3.v_2

/**
 * Wraps this format in Serializer.FromFormat. Every request body is tagged with contentType.
 */
fun k_2.asConverterFactory(contentType: v_2): Converter.Factory =
    SerializationConverterFactory(contentType, Serializer.FromFormat(this))
