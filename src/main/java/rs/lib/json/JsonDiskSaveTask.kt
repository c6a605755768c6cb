/*
 * Saves a JSONObject to a file path away from the calling thread, keeping the previous file as a
 * backup until the new one is in place. doStart hands a SaveRunnable to the executor or, with
 * none, to a new thread counted in Log2's counters. The runnable writes path.newFile, moves an
 * existing file to path.oldFile, renames the new file to path and deletes the backup. Outcomes go
 * through saveFinish, which posts onSaveFinish to the task's thread controller to call done or
 * errorFinish.
 */
package rs.lib.json

import app.config2.Log2
import core.ErrorUtil
import core.RunnableTask
import app.i18n.Localization
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.task2.Task2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

open class JsonDiskSaveTask(val path: String, private var json: JSONObject) : Task2() {

    var executor: Executor? = null

    init {
        name = "JsonDiskSaveTask, path=$path"
    }

    private fun onSaveFinish(error: RsError?) {

        if (executor == null) {
            // This undoes the doStart increment only for the thread path, then ends the task on
            // the controller's thread.
            Log2.runningThreads--
        }
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }

    private fun saveFinish(error: RsError?) {
        getThreadController().post(object : RunnableTask() {
            override fun run() {
                onSaveFinish(error)
            }
        })
    }

    override fun doStart() {
        // The JSON is serialised here on the calling thread, so later edits to the object don't
        // change what is written.
        val loader = SaveRunnable(path, json.toString())
        val executor = executor ?: run {
            Log2.totalThreads++
            Log2.runningThreads++
            try {
                Thread(loader).start()
            } catch (e: OutOfMemoryError) {
                throw RuntimeException("""
    Looks like too many download threads, running=${Log2.runningThreads}, total=${Log2.totalThreads}
    caused by ${ErrorUtil.describe(e)}
    """.trimIndent())
            }

            return
        }
        executor.execute(loader)
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    private inner class SaveRunnable(private val myPath: String, private val myJsonString: String) : Runnable {
        override fun run() {
            var stream: FileOutputStream? = null
            try {
                val newFileName = "$myPath.newFile"
                val f = File(newFileName)
                var e: IOException? = null
                try {
                    // A temp file left over from an earlier run is removed before writing.
                    if (f.exists()) {
                        f.delete()
                    }
                    stream = FileOutputStream(f)
                } catch (e2: IOException) {
                    e = e2
                }
                // Write, flush and close share one try, so any failure leaves the data only under
                // the .newFile name and skips the swap below.
                if (stream != null && e == null) {
                    val s = stream
                    try {
                        val j = myJsonString.toByteArray(Charsets.UTF_8)
                        s.write(j)
                        s.flush()
                        s.close()
                    } catch (e2: IOException) {
                        e = e2
                    }
                }

                if (e == null) {
                    val f1 = File(myPath)
                    var oldFile: File? = null
                    if (f1.exists()) {
                        oldFile = File("$myPath.oldFile")
                        // A stale backup is deleted first, since File.renameTo may fail when the
                        // target already exists.
                        if (oldFile.exists() && !oldFile.delete()) {
                            val error = RsError("error", "Problem removing old backup file " + oldFile.absolutePath)
                            saveFinish(error)
                            return
                        }
                        if (!f1.renameTo(oldFile)) {
                            saveFinish(RsError("error", "Problem creating backup file " + oldFile.absolutePath))
                            return
                        }
                    }
                    val f2 = File(myPath)
                    if (!f.renameTo(f2)) {
                        // If moving the new file into place fails, the backup is renamed back. If
                        // that fails too, a RuntimeException is thrown on the worker thread
                        // instead of going through saveFinish.
                        if (oldFile != null && !oldFile.renameTo(f2)) {
                            throw RuntimeException("Problem restoring from old file " + oldFile.absolutePath)
                        }

                        val error = RsError("error", "Problem renaming new file " + f.absolutePath)
                        saveFinish(error)
                        return
                    }
                    // The backup is deleted only after the new file is in place.
                    oldFile?.delete()
                    saveFinish(null)
                    return
                }
                // This is reached only when opening or writing the temp file failed, because every
                // branch of the success path returns.
                val error = RsError("error", Localization.translate("Error"), e.message)
                Log2.error("""Failed saving dom, path: $myPath, e...
$e""")
                saveFinish(error)
            } finally {
                if (stream != null) {
                    // This closes the stream when writing threw before its close. A second close
                    // after success has no effect on a FileOutputStream.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                    }

                }
            }
        }
    }
}
