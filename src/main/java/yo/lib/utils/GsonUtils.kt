package yo.lib.utils

import com.google.gson.Gson

object GsonUtils {

    private val gson = Gson()

    /**
     * Reads the JSON text into an object of the class; null text gives null.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? {
        if (json == null) return null
        return gson.fromJson(json, type)
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
