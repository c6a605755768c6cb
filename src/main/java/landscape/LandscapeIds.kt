package landscape

/**
 * Kinds of landscape ids. Ids that start with "#" name no landscape of their own: "#random" picks
 * one, "#temp" is a photo landscape not saved yet.
 */
object LandscapeIds {
    const val RANDOM = "#random"
    const val TEMP = "#temp"

    /** An id that is a placeholder, not a real landscape. */
    @JvmStatic
    fun isSpecial(landscapeId: String): Boolean = landscapeId.startsWith("#")

    /** An id that may be stored as the user's choice; an unsaved photo landscape may not. */
    @JvmStatic
    fun isPersistent(landscapeId: String): Boolean = landscapeId != TEMP
}
