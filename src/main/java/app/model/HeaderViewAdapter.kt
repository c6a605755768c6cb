package app.model

import app.config2.AppContextHolder
import app.config2.Log2
import app.file.FileHandle
import app.file.TaskFilter
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Moves the user's own landscape files (.yla) from the app's private "landscape" folder, where older
 * versions kept them, into the author folder on shared storage (FileLandscapeRepository directory 1).
 * Each moved file changes its landscape id; the old-to-new ids are kept for the reference update.
 */
class HeaderViewAdapter {
    private val migrated = LinkedHashMap<String, String>()

    private val landscapeFilter = object : TaskFilter {
        override fun accept(taskHandle: FileHandle): Boolean {
            return taskHandle.file.isFile && taskHandle.path.endsWith(LandscapeInfo.FILE_NAME_SUFFIX)
        }
    }

    private val oldDir: FileHandle
        get() = FileHandle(AppContextHolder.context.filesDir.absolutePath, "landscape")

    fun needsMigration(): Boolean {
        val files = oldDir.listFiles2(landscapeFilter) ?: return false
        return files.isNotEmpty()
    }

    /**
     * Copies every landscape file to the author folder and deletes the old one once copied. A file
     * whose name is taken there gets a numbered name. Returns false when any file could not be moved;
     * the files moved so far stay in [migrationMap].
     */
    fun migrate(): Boolean {
        val files = oldDir.listFiles2(landscapeFilter) ?: return true
        val newDir = FileLandscapeRepository.getDirectory(1)
        newDir.mkdirs2()
        var ok = true
        for (file in files) {
            val dest = findFreeName(newDir, file.getName3())
            try {
                file.file.copyTo(dest.file, false)
                file.delete2()
                val oldId = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path)
                val newId = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(dest.path)
                migrated[oldId] = newId
            } catch (e: Exception) {
                Log2.error("HeaderViewAdapter", "migrate: " + file.path + " failed, " + e.message)
                ok = false
            }
        }
        return ok
    }

    /** Old landscape id to new landscape id, for the files moved by [migrate]. */
    fun migrationMap(): Map<String, String> = migrated

    private fun findFreeName(dir: FileHandle, fileName: String): FileHandle {
        var dest = FileHandle(dir.path, fileName)
        val base = fileName.removeSuffix(LandscapeInfo.FILE_NAME_SUFFIX)
        var n = 2
        while (dest.exists2()) {
            dest = FileHandle(dir.path, base + " (" + n + ")" + LandscapeInfo.FILE_NAME_SUFFIX)
            n++
        }
        return dest
    }
}
