/*
 * Creates disk-based text load and save tasks; instance exposes the object itself to Java callers
 * as a static.
 */
package app.file

object TextTaskFactory {

    @JvmStatic
    val instance: TextTaskFactory
        get() = this

    fun createLoadTask(path: String): NamedTask {
        return TextDiskLoadTask(path)
    }

    fun createSaveTask(path: String, text: String): PathTextTask {
        return TextDiskSaveTask(path, text)
    }
}
