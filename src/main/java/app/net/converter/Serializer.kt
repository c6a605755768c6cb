package app.net.converter

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.lang.reflect.Type

/**
 * Reads response bodies and writes request bodies with a serialization format.
 */
internal sealed class Serializer {

    abstract fun <T> fromResponseBody(loader: DeserializationStrategy<T>, body: ResponseBody): T

    abstract fun <T> toRequestBody(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    protected abstract val format: SerialFormat

    /**
     * The serializer for a Java reflection type, looked up in the format's module.
     */
    fun serializer(type: Type): KSerializer<Any> = format.serializersModule.serializer(type)

    /**
     * A text format: the body is read as one string and written as UTF-8 text.
     */
    class FromFormat(override val format: StringFormat) : Serializer() {

        override fun <T> fromResponseBody(loader: DeserializationStrategy<T>, body: ResponseBody): T {
            val string = body.string()
            return format.decodeFromString(loader, string)
        }

        override fun <T> toRequestBody(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody {
            val string = format.encodeToString(saver, value)
            return string.toRequestBody(contentType)
        }
    }
}
