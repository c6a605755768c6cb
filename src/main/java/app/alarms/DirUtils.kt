package app.alarms

import androidx.documentfile.provider.DocumentFile

object DirUtils {
    /** The child folder of parent with that name, created when missing; null when that fails. */
    @JvmStatic
    fun getOrCreateDir(parent: DocumentFile?, name: String): DocumentFile? {
        if (parent == null) return null
        val existing = parent.findFile(name)
        if (existing != null) {
            return if (existing.isDirectory) existing else null
        }
        return parent.createDirectory(name)
    }
}
