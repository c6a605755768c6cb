package app.device

/**
 * A resource in a file: an assets-relative path, an "assets://" URL or an absolute file path.
 */
class FilePath(val path: String) : ResourceLocator() {
    override fun equals(other: Any?): Boolean = other is FilePath && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "FilePath($path)"
}
