/*
 * Extension that turns a kotlinx StringFormat into a Retrofit converter factory for the given
 * content type.
 */
package app.net.converter

import kotlinx.serialization.StringFormat
import retrofit2.Converter
import okhttp3.MediaType

fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory =
    SerializationConverterFactory(contentType, Serializer.FromFormat(this))
