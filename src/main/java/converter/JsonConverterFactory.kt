package converter

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Converter

/**
 * Retrofit converter that reads and writes bodies with kotlinx serialization.
 */
object JsonConverterFactory {
    @JvmStatic
    fun create(json: Json, mediaType: MediaType): Converter.Factory = json.asConverterFactory(mediaType)
}
