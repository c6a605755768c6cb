package eraser

/** Tells whether a name for a new author landscape is already used. */
interface NameChecker {
    fun isTaken(name: String): Boolean
}
