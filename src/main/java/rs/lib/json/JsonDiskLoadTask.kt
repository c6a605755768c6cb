/*
 * Loads a JSON object from an app asset or a file away from the calling thread, then completes the
 * task on its thread controller. doStart builds a LoadRunnable and runs it on the given executor
 * or, with none, on a new thread counted in Log2's counters. The runnable reads the text, and
 * parseJson builds the JSONObject, passes it to onJsonParsed and posts finishLoad, which calls
 * done unless cancelled. Read and parse failures are posted to errorFinish.
 */
package rs.lib.json

import core.AppContext
import app.config2.Log2
import core.ErrorUtil
import core.RunnableTask
import app.file.FileUtils
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.RsError
import rs.lib.task2.Task2
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

open class JsonDiskLoadTask : Task2() {

    private lateinit var loadRunnable: LoadRunnable


    // set one of "path", "file"
    protected var path: String? = null
    /**
     * When both are set, path wins.
     */
    protected var file: File? = null

    /**
     * For file loading works only when file exists
     */
    var skipIfMissing = false
    var executor: Executor? = null

    private fun postError(error: RsError) {
        getThreadController().post (object : RunnableTask() {
            override fun run() {
                errorFinish(error)
            }
        })
    }

    private fun finishLoad(json: JSONObject?) {
        if (executor == null) {
            // This matches the increment in doStart for the no-executor case, and it runs even
            // when the task was cancelled.
            Log2.runningThreads--
        }
        if (isCancelled()) return
        done()
    }

    private fun parseJson(s: String) {
        var t0 = System.currentTimeMillis()
        var json: JSONObject? = null
        // An empty string leaves json null, so onJsonParsed is skipped but finishLoad is still
        // posted and the task ends with done. A JSONException thrown here reaches the catch in
        // run.
        if (s != "") json = JSONObject(s)
        val dt = System.currentTimeMillis() - t0
        if (Log2.verbose) {
            Log2.log("json parsed, ms=" + dt + ", path: " + path)
        }
        if (json != null) {
            // Runs on the loading thread, not on the thread controller.
            onJsonParsed(json)
        }
        val jsonFinal = json
        getThreadController().post(object : RunnableTask() {
            override fun run() {
                finishLoad(jsonFinal)
            }
        })
    }

    protected open fun onJsonParsed(json: JSONObject) {
    }

    override fun doStart() {
        var loader = file?.let {
            if (skipIfMissing && !it.exists()) {
                // A missing file with skipIfMissing ends the task at once, with no thread started
                // and no counter touched.
                done()
                return
            }
            LoadRunnable(it)
        }
        if (loader == null) {
            loader = LoadRunnable(path) // load from assets
        }
        this.loadRunnable = loader
        val executor = executor ?: run {
            Log2.totalThreads++
            Log2.runningThreads++
            try {
                Thread(loadRunnable).start()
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

    private inner class LoadRunnable : Runnable {

        constructor(f: File) {
            // The inner constructors write the outer task's file or path field, which run then
            // reads.
            file = f
        }

        constructor(assetsPath: String?) {
            path = assetsPath
        }


        override fun run() {
            onJsonLoaded(null)
            var e: Exception? = null
            try {
                var isLoaded = false
                path?.let {
                    var ins = AppContext.instance.assets.open(it)
                    try {
                        // The asset is read to its end.
                        var bytes = ins.readBytes()
                        var text = String(bytes, Charsets.UTF_8)
                        parseJson(text)
                        isLoaded = true
                    } finally {
                        try {
                            ins.close()
                        } catch (e1: IOException) {
                            e = e1
                            e1.printStackTrace()
                        }
                    }
                }
                // isLoaded is false here only when path is null, since any asset failure jumps to
                // the catch blocks instead of falling back to the file.
                if (!isLoaded) {
                    file?.let {
                        val fileData = FileUtils.readFileText(it)
                        if (fileData == null) {
                            // A null result from FileUtils.readFileText is reported as a generic
                            // error.
                            postError(RsError("error", "Error"))
                            return
                        }
                        parseJson(fileData)
                    }
                }
            } catch (e2: IOException) {
                e = e2
                Log2.error("""Failed loading json, path: $path, e...
$e""".trimIndent())
            } catch (e2: JSONException) {
                e = e2
                Log2.error("""Json parsing error, path: $path, e...
$e""".trimIndent())
            }
            if (e != null) {
                // Failures are posted so that errorFinish runs on the task's thread controller.
                postError(RsError("error", "Error", e!!.message))
            }
        }
    }

    protected fun onJsonLoaded(json: JSONObject?) {
    }

    override fun toString(): String {
        return "JsonDiskLoad, assetsPath=$path"
    }
}
