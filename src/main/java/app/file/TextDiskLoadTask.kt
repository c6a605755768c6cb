/*
 * Loads a text file in the background from either the app cache directory or the packaged assets,
 * selected by the path's prefix at construction. doStart builds a LoadRunnable and hands it to the
 * shared IO executor. The runnable reads the whole file and passes the text to onTextLoaded, which
 * stores it and completes the task. Read and I/O failures finish the task through
 * errorFinishThreadSafe. Success is signalled from the executor thread, so subclasses that
 * override onTextLoaded run there too.
 */
package app.file

import app.config2.AppContextHolder
import app.config2.ErrorReporter
import app.config2.Log2
import app.i18n.Localization
import rs.lib.mp.RsError
import java.io.File
import java.io.IOException

open class TextDiskLoadTask(path: String) : NamedTask() {
    /**
     * Holds the runnable most recently built by doStart.
     */
    private var loadRunnable: LoadRunnable? = null
    private val executor = IoExecutor.instance.getExecutor()
    /**
     * Only one of cacheFile and assetsPathValue is set by init; the other stays null, and run uses
     * that to pick its branch.
     */
    private var cacheFile: File? = null
    private var assetsPathValue: String? = null

    init {

        if (path.startsWith("cache://")) {
            val cachePath = path.removePrefix("cache://")
            val context = AppContextHolder.context
            cacheFile = File("${context.getCacheDir()}/$cachePath")
        } else if (path.startsWith("assets://")) {
            assetsPathValue = path.removePrefix("assets://")
        } else {
            TODO("File paths are not supported yet")
        }
    }

    override fun doStart() {
        val file = cacheFile
        loadRunnable = if (file != null) {
            // When isEnabled is true, a missing cache file completes the task successfully without
            // reading anything or calling onTextLoaded.
            if (isEnabled && !file.exists()) {
                done()
                return
            }
            LoadRunnable(file)
        } else {
            LoadRunnable(assetsPathValue)
        }
        executor.execute(loadRunnable)
    }

    /**
     * Called on the executor thread; the loaded text is stored in name2 before done() so it is
     * readable once the task finishes.
     */
    protected open fun onTextLoaded(text: String) {
        name2 = text
        done()
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=$assetsPathValue"
    }

    private inner class LoadRunnable : Runnable {
        /**
         * Both constructors write back into the outer task's fields rather than keeping their own
         * copies.
         */
        constructor(file: File) {
            cacheFile = file
        }

        constructor(path: String?) {
            assetsPathValue = path
        }

        override fun run() {
            var cfe: Exception? = null
            try {
                // An assets path takes precedence; the cache branch runs only when assetsPathValue
                // is null.
                assetsPathValue?.let { path ->
                    Log2.debug("TextDiskLoadTask", "run: $assetsPathValue")
                    val `is` =
                        AppContextHolder.context.getAssets().open(path)
                    // The buffer is sized from available() and filled by a single read call, then
                    // decoded as UTF-8.
                    val size = `is`.available()
                    val buffer = ByteArray(size)
                    `is`.read(buffer)
                    val text = buffer.toString(Charsets.UTF_8)
                    onTextLoaded(text)
                    try {
                        `is`.close()
                    } catch (e: IOException) {
                        cfe = e
                        ErrorReporter.record(e)
                    }
                } ?: cacheFile?.let { me ->
                    Log2.debug("TextDiskLoadTask", "run: ${me.absolutePath}")
                    // The file is checked again on the worker thread, with the same isEnabled rule
                    // as doStart.
                    if (!me.exists()) {
                        if (isEnabled) {
                            done()
                            return
                        }
                        errorFinishThreadSafe(
                            RsError(
                            "error",
                            Localization.translate("Error"),
                            cfe?.message)
                        )
                        return
                    }
                    val text = FileUtils.readFileText(me)
                    // A null from FileUtils.readFileText is turned into a generic translated
                    // error.
                    if (text == null) {
                        errorFinishThreadSafe(RsError("error", Localization.translate("Error")))
                        return
                    }
                    onTextLoaded(text)
                }
            } catch (e: IOException) {
                // Any IOException from either branch is logged and kept in cfe, which the block
                // below converts into an error finish.
                cfe = e
                Log2.error("Failed loading json, path: $assetsPathValue, e...\n$e".trimIndent())
            }
            cfe?.let {
                errorFinishThreadSafe(RsError("error", Localization.translate("Error"), it.message))
            }
        }
    }

    companion object {
    }
}
