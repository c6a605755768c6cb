/*
 * Reads a parameter's raw value from a URL, looking for "&name=" before "?name=".
 */
package app.math

object UrlParams {
    @JvmStatic
    fun getQueryParam(url: String, name: String): String? {
        var idx = url.indexOf("&$name=")
        if (idx == -1) {
            idx = url.indexOf("?$name=")
        }
        if (idx != -1) {
            // Both prefixes have equal length, so this offset fits either match; the value ends at
            // the next '&'.
            val param = "&$name="
            val str = url.substring(idx + param.length)

            val idx2 = str.indexOf("&")
            if (idx2 != -1) {
                return url.substring(idx + param.length, idx + param.length + idx2)
            }

            return url.substring(idx + param.length)
        }

        return null
    }

}
