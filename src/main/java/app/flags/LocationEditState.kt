/*
 * Holds a location id with two change flags; the is-properties are read-only views of the mutable
 * flags.
 */
package app.flags

class LocationEditState {
    var id = ""
    var homeChanged = false
    var renamed = false

    val isHomeChanged: Boolean
        get() = homeChanged

    val isRenamed: Boolean
        get() = renamed

    override fun toString(): String {
        var result = "id=" + id
        result += ", homeChanged=" + homeChanged
        result += ", renamed=" + renamed
        return result
    }
}
