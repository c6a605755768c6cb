package precipitation

import app.data2.StringEntity

/**
 * Cloud cover name: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast".
 */
class Clouds : StringEntity() {
    fun get(): String? = value

    fun set(v: String?) {
        value = v
        if (v == null) error = "notProvided"
    }
}
