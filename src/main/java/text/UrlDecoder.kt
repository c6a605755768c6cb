package text

import java.net.URLDecoder

object UrlDecoder {
    /** Percent-decodes [s] as UTF-8 ("+" stays "+", as in uri paths). */
    @JvmStatic
    fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
}
