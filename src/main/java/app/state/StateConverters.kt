package app.state

import retrofit2.Converter
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The first converter of the Retrofit web clients: plain strings and primitives pass unparsed.
 */
object StateConverters {

    @JvmStatic
    fun create(): Converter.Factory = ScalarsConverterFactory.create()
}
