/*
 * Decodes the middle segment of a dot-separated ID token into TokenFields. It returns null when
 * there are fewer than three segments, when the segment isn't URL-safe unpadded Base64, or when
 * its JSON won't decode.
 */
package yo.comments.api.commento

import android.util.Base64
import app.logging.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class IdTokenParser {

    fun parse(idToken: String): TokenFields? {
        val fingerprintSplit = idToken.split(".")
        // For "h.p.s" the split gives three parts and index 1, "p", is decoded; any parts after
        // the third are ignored.
        if (fingerprintSplit.size < 3) return null
        val encodedFields = fingerprintSplit[1]
        var decodedFields: ByteArray
        try {
            decodedFields = Base64.decode(encodedFields, Base64.URL_SAFE or Base64.NO_PADDING)
        } catch (e: Exception) {
            Logger.logDebug("IdTokenParser", "parse error $e")
            return null
        }
        val decodedFieldsString = String(decodedFields)
        Logger.logDebug("IdTokenParser", "parse decoded fields $decodedFieldsString")
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
        return try {
            json.decodeFromString<TokenFields>(decodedFieldsString)
        } catch (e: Exception) {
            Logger.logDebug("IdTokenParser", "parse error $e")
            null
        }
    }

}
