/*
 * Purges expired appdata files. doStart loads AppdataFile records asynchronously, then
 * onFileEntitiesReady matches every file under filesDir/appdata to a record by relative-path
 * prefix and collects the paths that are expired (or all of them with debugPurgeAll) or have no
 * record. Those paths go to a FileCopyTask into the cache appdata dir, and its callback logs the
 * result, filters expired entities and calls done(). Every branch ends in done().
 */
package yo.lib.model.appdata

import core.AppContext
import app.config2.Log2
import app.alarms.DeviceUtils
import app.config2.ErrorReporter
import rs.lib.file.FileCopyTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.widget.store.AppdataFile
import app.datetime.TimeUtils
import java.io.File
import java.util.Arrays

class PurgeAppdataFilesTask : Task2() {
    /**
     * Reassigned for each scanned file in onFileEntitiesReady, and read by cleanExpiredEntities
     * after the copy finishes.
     */
    private var expiredEntities: ArrayList<AppdataFile>? = null

    /**
     * Purges all files regardless of their expiration.
     */
    var debugPurgeAll = false

    private val onMoveFiles = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as FileCopyTask
            val okCopyFiles = task.ok
            // On copy failure the paths are reported and the task finishes without cleaning
            // entities.
            if (!okCopyFiles) {
                val errorReporter = ErrorReporter.instance
                errorReporter.putString("copiedFiles", Arrays.toString(task.relativePaths))
                errorReporter.logException(Exception("Failed to copy files"))
                done()
                return
            }
            Log2.log("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=${task.isSuccess}
    srcDir=${task.srcDir}
    dstDir=${task.dstDir}
    paths=${Arrays.toString(task.relativePaths)}
    """.trimIndent())
            cleanExpiredEntities()
            done()
        }
    }

    private fun cleanExpiredEntities() {
        val now = TimeUtils.nowGmt()
        // Removes from the in-memory list the entities whose expiration is before now; does
        // nothing if no list was built.
        val list = expiredEntities ?: return
        val i = list.iterator()
        while (i.hasNext()) {
            val entity = i.next()
            val expiration = TimeUtils.parseGmt(entity.expirationGmt)
            if (now > expiration) {
                i.remove()
            }
        }
    }

    // Collects files recursively; the filter only gathers them, so it always rejects
    private fun deepCollectFiles(dir: File, result: ArrayList<File>) {
        dir.listFiles { dir: File?, name: String? ->
            if (name == null) {
                return@listFiles false
            }
            val file = File(dir, name)
            // Directories are descended into but never added themselves, so the result holds only
            // non-directory entries.
            if (file.isDirectory()) {
                deepCollectFiles(file, result)
                return@listFiles false
            }
            result.add(file)
            false
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.getEntities())
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(entities: List<AppdataFile>?) {
        val context = AppContext.Instance.get().getContext()
        val now = TimeUtils.nowGmt()
        val parentDir = File(context.filesDir, "appdata")
        val files = ArrayList<File>()
        deepCollectFiles(parentDir, files)
        val purgePaths = ArrayList<String>()

        Log2.log("Purging AppData files...")

        val parentPath = parentDir.path
        for (file in files) {
            val path = file.path
            // This guards the substring below, where +1 skips the separator; for example,
            // ".../appdata/landscape/x/a.jpg" gives "landscape/x/a.jpg".
            if (!path.startsWith(parentPath)) {
                val errorReporter = ErrorReporter.instance
                errorReporter.putString("path", path)
                errorReporter.putString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            val relativePath: String = file.path.substring(parentDir.path.length + 1)
            val list = ArrayList<AppdataFile>()
            var entityMissing = true
            // entities must be non-null here; a null list throws as soon as any file exists.
            for (e in entities!!) {
                val remoteRelPath = e.path

                // find entity by relative path in records
                if (!relativePath.startsWith(remoteRelPath) && !remoteRelPath.startsWith(relativePath)) continue
                entityMissing = false
                val fileExpirationTime = TimeUtils.parseGmt(e.expirationGmt)
                val expired = now > fileExpirationTime || debugPurgeAll
                // If only the record path extends the file path, the file counts as found but is
                // not purged.
                if (!relativePath.startsWith(remoteRelPath)) break
                if (!expired) {
                    // Remaining days as a float; for example, 129,600,000 ms gives 1.5.
                    val diff = (fileExpirationTime - now) / (24 * 3600 * 1000).toFloat()
                    Log2.log("$relativePath expires in $diff days")
                    break
                }
                list.add(e)
                Log2.log("$relativePath expired")

                // A directory record adds the directory path once, so the whole directory is
                // moved; otherwise the file's own path is added.
                if (relativePath.startsWith("$remoteRelPath/")) {
                    if (!purgePaths.contains(remoteRelPath)) {
                        purgePaths.add(remoteRelPath)
                    }
                } else {
                    purgePaths.add(relativePath)
                }
                break
            }
            expiredEntities = list
            // Files with no matching record are reported and always purged.
            if (entityMissing && !purgePaths.contains(relativePath)) {
                val errorReporter = ErrorReporter.instance
                errorReporter.putString("relativePath", relativePath)
                errorReporter.putInt("installVersionCode", Log2.installVersionCode)
                errorReporter.logException(Exception("file entity not found"))
                Log2.log("$relativePath file missing in records")
                purgePaths.add(relativePath)
            }
        }

        if (purgePaths.size == 0) {
            Log2.log("No files to purge. Done.")
            done()
            return
        }
        val srcDir = File(context.filesDir, "appdata")
        val dstDir = File(DeviceUtils.getCacheDirectory(context), "appdata")
        // Completion continues in onMoveFiles.
        val task = FileCopyTask(srcDir, dstDir, purgePaths.toTypedArray<String>())
        task.onFinishCallback = onMoveFiles
        task.start()
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }
}
