/*
 * Wraps a path string around java.io.File calls; listFiles2 adapts a TaskFilter into a FileFilter
 * and returns the children as FileHandle values.
 */
package app.file

import java.io.File
import java.io.FileFilter

class FileHandle(absolutePath: String) {
    /**
     * Joins with the platform separator, so ("/data", "a.txt") gives "/data/a.txt".
     */
    constructor(parent: String, name: String) : this (parent + File.separator + name)
    val path: String = absolutePath
    val file: File by lazy { File(absolutePath) }

    fun delete2() = file.delete()

    fun exists2() = file.exists()

    fun getName3(): String = file.name

    fun lastModified2() = file.lastModified()

    fun listFiles2(filter: TaskFilter): Array<FileHandle>? {
        val filterf = FileFilter { file -> filter.accept(FileHandle(file.absolutePath)) }
        // Null when this is not a directory or listing fails; that null is returned as is.
        val files = file.listFiles(filterf) ?: return null
        return files.mapNotNull { if (it != null) return@mapNotNull FileHandle(it.absolutePath) else return@mapNotNull null }.toTypedArray()
    }

    fun mkdirs2() {
        file.mkdirs()
    }

    fun renameTo2(dest: FileHandle): Boolean = file.renameTo(dest.file)

    companion object {
        fun getSeparator(): String = File.separator

        val separator: String
            @JvmName("separator") get() = File.separator
    }
}
