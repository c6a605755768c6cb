/*
 * Moves a set of relative paths from one directory to another: a worker thread copies them, and
 * only then are the same paths deleted from the source. The composite task adds the copy task in
 * doInit. The copy task's finish callback records the copy result in ok. On success it adds a
 * DeleteFilesTask, whose own callback fails the composite if any delete failed. A failed copy ends
 * the composite with an error before any source file is touched.
 */
package rs.lib.file

import app.i18n.Localization
import app.config2.Log2
import java.io.File
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task.ThreadTask
import app.file.FileUtils

/**
 * Copies [relativePaths] from [srcDir] to [dstDir],
 * then deletes the same files from [srcDir].
 */
class FileCopyTask(
    val srcDir: File,
    val dstDir: File,
    val relativePaths: Array<String>
) : CompositeTask() {
    var ok = false

    private val copyFinishListener =
        Task2.FinishCallback { e ->
            val task = e.getTask() as ThreadTask<*>
            // A null thread result throws through error() instead of counting as a failed copy.
            ok = (task.result as Boolean?) ?: error("Required value was null.")
            if (!ok) {
                errorFinish(RsError("error", Localization.translate("Error")))
                return@FinishCallback
            }

            // Deletion is queued only after a successful copy, so source files are kept whenever
            // copying reports failure.
            val k = DeleteFilesTask(this)
            k.onFinishCallback = errorListener
            add(k)
        }

    private val errorListener =
        Task2.FinishCallback { e ->
            val task = e.getTask() as ThreadTask<*>
            // This local shadows the field, so the field ok keeps describing the copy step rather
            // than the deletion.
            val ok = task.result as Boolean? ?: error("Required value was null.")
            if (!ok) {
                errorFinish(RsError("error", Localization.translate("Error")))
            }
        }

    override fun doInit() {
        super.doInit()
        val k = object : ThreadTask<Boolean>() {
            override fun doRun() {
                result = FileUtils.copyFiles(srcDir, dstDir, relativePaths)
            }
        }
        k.onFinishCallback = this@FileCopyTask.copyFinishListener
        this.add(k)
    }
    /**
     * Each path is resolved against srcDir and deleted, recursively if it is a directory.
     */
    class DeleteFilesTask(private val copyTask: FileCopyTask) : ThreadTask<Boolean>() {
        override fun doRun() {
            var ok = true
            for (relativePath in copyTask.relativePaths) {
                val file = File(copyTask.srcDir.absolutePath, relativePath)
                val deleteOk = if (file.isDirectory) {
                    FileUtils.deleteRecursive(file)
                } else file.delete()
                Log2.info("File deleted: ${file.absolutePath}, deleteOk=$deleteOk")
                // Failures are combined with && after every attempt, so one failed delete makes
                // the result false but the remaining paths are still tried.
                ok = ok && deleteOk
            }
            result = ok
        }
    }

}
