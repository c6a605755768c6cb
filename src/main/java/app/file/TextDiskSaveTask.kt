/*
 * Saves text to a file on the IO executor in a replace-with-backup sequence. The text goes first
 * to path + ".newFile". An existing target is moved to path + ".oldFile", and the temp file is
 * then renamed onto the target. The backup is deleted only after that rename succeeds. Every
 * outcome is passed to saveFinish, which marshals it through threadController so the task is
 * finished on the controller's thread rather than the worker thread.
 */
package app.file

import app.config2.Log2
import app.config2.Task2
import app.i18n.Localization
import rs.lib.mp.RsError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TextDiskSaveTask(path: String, text: String) : PathTextTask(path, text) {

    private val executor = IoExecutor.instance.getExecutor()
    /**
     * Ignores a result that arrives after the task has already finished, so only the first outcome
     * counts.
     */
    private fun onSaveFinish(error: RsError?) {
        if (this.isFinished) return
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }

    /**
     * Wraps the result in a Task2 so that errorFinish and done run via threadController, not on
     * the executor thread.
     */
    private fun saveFinish(error: RsError?) {
        threadController.execute(object: Task2 {
            override fun run() {
                onSaveFinish(error)
            }
        })
    }

    override fun doStart() {
        // Each start builds a fresh runnable from the task's current path and text.
        var task: SaveRunnable = SaveRunnable(path, text)
        executor.execute(task)
    }

    private inner class SaveRunnable : Runnable {
        private val json: String
        private val path: String

        internal constructor(path: String, json: String) {
            this.path = path
            this.json = json
        }

        override fun run() {
            var error: RsError? = null
            var outputStream: FileOutputStream? = null
            try {
                val oldFile: File?
                val tempFile: File = File(this.path + ".newFile")
                // A leftover temp file from an earlier attempt is removed before writing.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                outputStream = FileOutputStream(tempFile)
                outputStream.write(this.json.toByteArray())
                outputStream.flush()
                outputStream.close()
                // Cleared after a successful close so the finally block does not close the stream
                // a second time.
                outputStream = null

                val targetFile: File = File(this.path)
                if (targetFile.exists()) {
                    oldFile = File(this.path + ".oldFile")
                    // A stale backup must be deletable before the current target can be renamed
                    // into its place; otherwise the save stops with the target untouched.
                    if (oldFile.exists() && !oldFile.delete()) {
                        saveFinish(RsError("error", "Problem removing old backup file " + oldFile.absolutePath))
                        return
                    } else if (!targetFile.renameTo(oldFile)) {
                        saveFinish(RsError("error", "Problem creating backup file " + oldFile.absolutePath))
                        return
                    }
                } else {
                    oldFile = null
                }

                if (!tempFile.renameTo(targetFile)) {
                    // If the swap fails, the backup is put back; failing that reports an error,
                    // leaving the data only in the backup file.
                    if (oldFile != null && !oldFile.renameTo(targetFile)) {
                        saveFinish(RsError("error", "Problem restoring from old file " + oldFile.absolutePath))
                        return
                    }
                    saveFinish(RsError("error", "Problem renaming new file " + tempFile.absolutePath))
                    return
                }

                // The backup is only discarded once the new file is in place, and a failed delete
                // here is ignored.
                if (oldFile != null) {
                    oldFile.delete()
                }
            } catch (e: IOException) {
                // I/O failures become a translated error and are reported below together with the
                // success path.
                error = RsError("error", Localization.translate("Error"), e.message)
                Log2.error("Failed saving dom, path: " + this.path + ", e...\n" + e)
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (ignored: IOException) {
                    }
                }
            }

            // Reached with a null error on success, or with the caught error; the early returns
            // above report their own errors.
            saveFinish(error)
        }
    }
}
