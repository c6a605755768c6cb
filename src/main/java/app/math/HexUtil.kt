/*
 * Provides small string helpers: hex conversion of non-negative longs with optional zero padding,
 * random and time-based hex ids, strict boolean parsing, line indenting, removing query parameters
 * and two-digit padding. Hex conversion builds the string one nibble at a time through a digit
 * lookup.
 */
package app.math

import app.config2.Log2
import app.datetime.TimeUtils

object HexUtil {
    /**
     * Maps 0..15 to one uppercase hex character; anything else is logged and yields null.
     */
    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            Log2.i("getHexChar(), unexpected digit passed in, d=" + d)
            return null
        }

        if (d < 10) {
            return "" + d
        }

        if (d == 10L) {
            return "A"
        }
        if (d == 11L) {
            return "B"
        }
        if (d == 12L) {
            return "C"
        }
        if (d == 13L) {
            return "D"
        }
        if (d == 14L) {
            return "E"
        }
        return if (d == 15L) {
            "F"
        } else null

    }

    fun toHex(n: Long, extraDigits: Int = 0): String {
        return checkNotNull(toHexOrNull(n, extraDigits))
    }

    /**
     * Negative input yields null, with -1 rejected without logging. Zero skips the digit loop, so
     * only padding adds characters.
     */
    fun toHexOrNull(n: Long, extraDigits: Int = 0): String? {
        var n = n
        var s = ""
        var digitCount = 0

        if (n == -1L) {
            return null
        }
        if (n < 0) {
            Log2.i("hex(), negative number, n=$n")
            return null
        }
        while (n != 0L) {
            // Takes the low nibble and prepends its digit, then shifts right by 4 unsigned; for
            // 255 this gives "F" then "FF".
            s = checkNotNull(hexDigit(n and 0xf.toLong())) + s
            n = n ushr 4
            digitCount++
        }

        // Left-pads with zeros up to extraDigits, so toHex(10, 4) returns "000A"; longer results
        // are never truncated.
        if (extraDigits != 0 && digitCount < extraDigits) {
            run {
                var i = 0
                val n = extraDigits - digitCount
                while (n > 0 && i < n) {
                    s = "0" + s
                    i++
                }
            }
        }

        return s
    }

    /**
     * A random 64 bit value in hex.
     */
    fun randomHex(): String {
        return java.lang.Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong())
    }

    fun currentIdHex(): String {
        return TimeUtils.now().toString(16)
    }

    /**
     * Accepts only exact lowercase "true" or "false"; null reads as false and any other text
     * throws.
     */
    fun parseBool(s: String?): Boolean {
        if (s == null) return false
        if ("true" == s) {
            return true
        }
        if ("false" == s) {
            return false
        }
        throw IllegalArgumentException("Not a boolean")
    }

    fun indent(textIn: String): String {
        // Puts four spaces before the first line and after every newline.
        return "    " + Regex("\\n").replace(textIn, "\n    ")
    }

    fun stripNoCache(url: String): String {
        return removeQueryParam(url, "no_cache")
    }

    /**
     * Matches only "&name=", so a parameter right after '?' stays; for "a?x=1&no_cache=5&y=2" the
     * result is "a?x=1&y=2".
     */
    fun removeQueryParam(inputUrl: String, name: String): String {
        var url = inputUrl
        val param = "&$name="
        val idx = url.indexOf(param)
        if (idx != -1) {
            val rest = url.substring(idx + param.length)
            val idx2 = rest.indexOf("&")
            url = if (idx2 != -1) {
                url.substring(0, idx) + rest.substring(idx2)
            } else {
                url.substring(0, idx)
            }
        }
        return url
    }

    @JvmStatic
    fun padTwoDigits(value: Int): String {
        var s = "" + value
        if (s.length == 1) {
            s = "0" + s
        } else {
            s = "" + value
        }
        return s
    }
}
