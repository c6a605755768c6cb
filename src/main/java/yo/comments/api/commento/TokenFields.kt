/*
 * Holds the name fields read from a serialized token payload and joins whichever are present into
 * one string; displayName never takes part in that join.
 */
package yo.comments.api.commento

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TokenFields {
    var name: String? = null

    @SerialName("family_name")
    var familyName: String? = null

    @SerialName("given_name")
    var givenName: String? = null

    @SerialName("display_name")
    var displayName: String = ""

    /**
     * Appends name, familyName and givenName in that order, adding a space only when text is
     * already there; for example null, "Doe", "Jo" gives "Doe Jo", and all null gives an empty
     * string.
     */
    fun nonEmptyName(): String {
        val sb = StringBuilder()
        name?.let {
            sb.append(it)
        }
        familyName?.let {
            if (sb.isNotEmpty()) sb.append(" ")
            sb.append(it)
        }
        givenName?.let {
            if (sb.isNotEmpty()) sb.append(" ")
            sb.append(it)
        }
        return sb.toString()
    }

    override fun toString(): String {
        return "n=$name, gn=$givenName, fn=$familyName, dn=$displayName"
    }
}
