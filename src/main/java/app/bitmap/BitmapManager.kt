/*
 * Keeps one reference-counted entry per bitmap key, holding the loaded Texture and the
 * BitmapLoadTask that is filling it. Callers raise the count with requestResource or requestPath
 * before starting a load, onLoadTaskStart and onLoadTaskFinish attach the task and then its
 * result, and releaseResource or releasePath lower the count. When the count reaches zero the
 * entry is removed, its texture released and any running load cancelled; a load that finishes
 * after that finds no entry and frees its texture at once. Members other than keyForResource and
 * isLogEnabled check that they run on the dispatcher's controller thread, and the map has no other
 * synchronization.
 */
package app.bitmap

import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.android.bitmap.Texture
import java.util.LinkedHashMap

object BitmapManager {

    private var logEnabled = false
    /**
     * Maps a key ("res:<id>" or the path) to its Item; insertion order is kept, so dumpKeys lists
     * keys in the order they were first requested.
     */
    private val items = LinkedHashMap<String, Item>()

    @JvmStatic
    fun keyForResource(resourceId: Int): String {
        // Resource 42 becomes "res:42"; path keys are used raw, so both kinds share one map.
        return "res:" + resourceId
    }

    @JvmStatic
    fun dumpKeys(): String {
        checkNotNull(Dispatcher.threadController).checkThread()

        val builder = StringBuilder()
        for ((key, item) in items) {
            // Output looks like "res:42(2) sky.jpg(1) ", with a trailing space.
            builder.append(key + "(" + item.counter + ") ")
        }
        return builder.toString()
    }

    @JvmStatic
    val hasItems: Boolean
        get() {
            checkNotNull(Dispatcher.threadController).checkThread()

            return !items.isEmpty()
        }

    /**
     * counter is the number of outstanding requests, task is set while a load is attached, and
     * bitmap is set once a load succeeds with counter above zero.
     */
    private class Item {
        var task: BitmapLoadTask? = null
        var bitmap: Texture? = null
        var counter = 0
    }

    /**
     * Trace with two requests: counter 2 to 1 keeps everything; 1 to 0 cancels the loading task,
     * releases the texture and removes the entry. A missing entry or a counter already below 1
     * does nothing beyond a warning.
     */
    private fun release(key: String) {
        checkNotNull(Dispatcher.threadController).checkThread()
        val item = items[key]
        if (item == null) {
            Log2.warning("item is null, key=$key")
            return
        }
        if (item.counter < 1) {
            Log2.warning("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.counter + ", key=" + key)
            return
        }
        item.counter--
        val bitmap = item.bitmap
        val taskCopy = item.task
        if (logEnabled) {
            Log2.debug("releaseBitmap(), key=" + key + ", counter=" + item.counter + ", item.task=" + taskCopy + ", item.bitmap=" + bitmap)
        }
        if (item.counter == 0) {
            if (taskCopy != null) {
                Log2.debug("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")
                val finalKey = key
                val finalTaskCopy = taskCopy
                // Cancellation is posted rather than done inline, and isRunning is checked when
                // the post runs, so a task that finished in between is not cancelled; its result
                // then meets onLoadTaskFinish with no entry.
                checkNotNull(Dispatcher.threadController).post {
                    Log2.debug("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + finalKey + ", task.isRunning()=" + finalTaskCopy.isRunning())
                    if (finalTaskCopy.isRunning()) {
                        finalTaskCopy.cancel()
                    }
                }
            }
            if (bitmap != null) {
                bitmap.release(key)
                if (logEnabled) {
                    Log2.debug("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, key=" + key)
                }
                item.bitmap = null
            }

            items.remove(key)
        }
    }

    /**
     * Returns the load attached to this resource's entry, or null when none is attached or there
     * is no entry.
     */
    fun getTaskByResourceId(resourceId: Int): BitmapLoadTask? {
        checkNotNull(Dispatcher.threadController).checkThread()
        val key = keyForResource(resourceId)
        val item = items[key]
        return item?.task
    }

    fun getTaskByPath(path: String): BitmapLoadTask? {
        checkNotNull(Dispatcher.threadController).checkThread()
        val item = items[path]
        return item?.task
    }

    fun getBitmapByResourceId(resourceId: Int): Texture? {
        checkNotNull(Dispatcher.threadController).checkThread()
        val key = keyForResource(resourceId)
        val item = items[key]
        if (item == null) {
            return null
        }
        val bitmap = item.bitmap
        // A texture that is empty here was released while its entry still points at it, which is
        // treated as an illegal state.
        if (bitmap != null && bitmap.isEmpty) {
            ErrorReporter.addParam("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }

    fun getBitmapByPath(path: String): Texture? {
        checkNotNull(Dispatcher.threadController).checkThread()
        val item = items[path]
        if (item == null) {
            return null
        }
        return item.bitmap
    }

    fun isLogEnabled(): Boolean {
        return logEnabled
    }

    fun onLoadTaskFinish(task: BitmapLoadTask) {
        checkNotNull(Dispatcher.threadController).checkThread()
        val key = task.key
        if (logEnabled) {
            Log2.debug("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled)
        }
        val item = items[key]
        val bitmap = task.bitmap
        // Cancelled or failed loads only detach the task; the entry and its count stay in place.
        if (task.isCancelled || task.error != null) {
            if (item != null) {
                item.task = null
            }
            return
        }

        if (bitmap == null) {
            ErrorReporter.addParam("key", key)
            ErrorReporter.report(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        if (bitmap.isEmpty) {
            ErrorReporter.addParam("key", key)
            throw IllegalStateException("bitmap is released")
        }
        // No entry means every request was released while loading, so the result is freed
        // immediately.
        if (item == null) {
            //there are no references, unload instantly
            bitmap.release(key)
            return
        }

        item.task = null
        // A zero count releases the result and drops the entry; otherwise the texture is stored
        // for getBitmapByResourceId and getBitmapByPath.
        if (item.counter == 0) {
            bitmap.release(key)
            if (logEnabled) {
                val itb = checkNotNull(item.bitmap)
                Log2.debug("bitmap released " + itb.width + "x" + itb.height + ", " + itb.width * itb.height * 4 / 1000 / 1000 + " MB, key=" + key)
            }

            items.remove(key)
        } else {
            item.bitmap = bitmap
        }
    }

    fun onLoadTaskStart(task: BitmapLoadTask) {
        checkNotNull(Dispatcher.threadController).checkThread()
        val key = task.key
        if (logEnabled) {
            Log2.debug("BitmapManager.onLoadTaskStart(), key=$key")
        }
        // Throws if no entry exists, so a request must come before the task starts.
        val item = checkNotNull(items[key])
        item.task = task
    }

    fun releaseResource(resourceId: Int) {
        checkNotNull(Dispatcher.threadController).checkThread()
        release(keyForResource(resourceId))
    }

    fun releasePath(path: String) {
        checkNotNull(Dispatcher.threadController).checkThread()
        release(path)
    }

    /**
     * The first request creates the entry and each further one only raises counter, so every call
     * needs one matching releaseResource.
     */
    fun requestResource(resourceId: Int) {
        checkNotNull(Dispatcher.threadController).checkThread()

        val key = keyForResource(resourceId)
        var item = items[key]
        if (item == null) {
            item = Item()
            items.put(key, item)
        }
        item.counter++
        if (logEnabled) {
            Log2.debug("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.counter)
        }
    }

    /**
     * Same counting as requestResource, keyed by the raw path and matched by releasePath.
     */
    fun requestPath(path: String) {
        checkNotNull(Dispatcher.threadController).checkThread()

        var item = items[path]
        if (item == null) {
            item = Item()
            items.put(path, item)
        }
        item.counter++
        if (logEnabled) {
            Log2.debug("requestBitmap(), path=" + path + ", counter=" + item.counter)
        }
    }
}
