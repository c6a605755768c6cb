package app.migration

import android.content.Context
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import app.config.AppName
import app.config2.AppContextHolder
import app.config2.Log2
import app.file.AppPaths
import app.landscape.repository.LandscapeReferenceUpdater
import app.storage.AppGlobals
import app.storage.StorageOptions
import app.storage2.LandscapeStorage
import rs.lib.mp.RsError
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Moves the user's landscape files (own and imported, kept as files in app storage before
 * Android 10) into the storage folder the user picked (LandscapeStorage, "my" and "imported").
 * Each moved file gets a result (its new document); locations that showed a moved landscape are
 * pointed at the new one, and the move is marked done in the storage options.
 */
class StorageWizard : ThreadTask() {
    /**
     * A moved landscape: its old id ("file://" path) and the document it now lives in.
     */
    class MigrationResult(
        @JvmField val oldLandscapeId: String,
        @JvmField val target: DocumentFile
    ) {
        val newLandscapeId: String
            get() = target.uri.toString()
    }

    private val results = LinkedHashMap<String, MigrationResult>()

    /**
     * The moved landscapes by their old id.
     */
    fun getMigrationResults(): Map<String, MigrationResult> = results

    fun getItems(): Map<String, MigrationResult> = results

    override fun doRun() {
        val storage = AppGlobals.landscapeStorage
        if (!storage.isReady()) {
            errorFinish(RsError("error", "Storage folder is not available"))
            return
        }
        try {
            moveDir(getOwnLandscapeDir(), storage, LandscapeStorage.DirType.MY)
            moveDir(getImportedLandscapeDir(), storage, LandscapeStorage.DirType.IMPORTED)
        } catch (e: IOException) {
            Log2.error("StorageWizard: " + e.message)
            errorFinish(RsError("error", "Landscape files were not moved"))
        }
    }

    private fun moveDir(dir: File?, storage: LandscapeStorage, type: LandscapeStorage.DirType) {
        if (dir == null || !dir.isDirectory) return
        val files = dir.listFiles() ?: return
        if (files.isEmpty()) return
        val targetDir = storage.ensureDir(type) ?: throw IOException("No target dir, type=$type")
        val context = AppContextHolder.getContext()
        for (file in files) {
            if (!file.isFile) continue
            val oldId = "file://" + file.absolutePath
            val existing = targetDir.findFile(file.name)
            val target = existing ?: targetDir.createFile("application/octet-stream", file.name)
                ?: throw IOException("File not created, name=" + file.name)
            copy(context, file, target)
            if (!file.delete()) {
                Log2.warning("StorageWizard: old file kept, " + file.absolutePath)
            }
            Log2.log("StorageWizard: moved $oldId to " + target.uri)
            results[oldId] = MigrationResult(oldId, target)
        }
    }

    private fun copy(context: Context, source: File, target: DocumentFile) {
        val output = context.contentResolver.openOutputStream(target.uri) ?: throw IOException("No output, " + target.uri)
        output.use { out ->
            FileInputStream(source).use { input -> input.copyTo(out) }
        }
    }

    /**
     * Runs on the task's thread once the files are moved.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (results.isNotEmpty()) {
            val idMap = HashMap<String, String>()
            for ((oldId, result) in results) {
                idMap[oldId] = result.newLandscapeId
            }
            LandscapeReferenceUpdater.updateLandscapeReferences2(idMap)
        }
        if (isSuccess) AppGlobals.options.putBoolean(StorageOptions.landscapeMovedKey, true)
    }

    companion object {
        /**
         * The own landscapes folder in shared storage, used before Android 10.
         */
        private fun getOwnLandscapeDir(): File {
            return File(AppPaths.instance.getExternalStoragePath() + File.separator + AppName.getAppName() + File.separator + "landscape")
        }

        private fun getImportedLandscapeDir(): File {
            val path = AppPaths.instance.getExternalCachePath() ?: AppPaths.instance.getCachePath()
            return File(path, "imported_landscapes")
        }

        private fun hasFiles(dir: File): Boolean {
            val files = dir.listFiles() ?: return false
            return files.any { it.isFile }
        }

        /**
         * From Android 10 on, landscapes left in the old folders must be moved once.
         */
        @JvmStatic
        fun isNeeded(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 29) return false
            if (AppGlobals.options.getBoolean(StorageOptions.landscapeMovedKey, false)) return false
            return hasFiles(getOwnLandscapeDir()) || hasFiles(getImportedLandscapeDir())
        }

        /**
         * The move is needed and the storage folder is there to take the files.
         */
        @JvmStatic
        fun isMigrationRequired(context: Context): Boolean {
            return isNeeded(context) && AppGlobals.landscapeStorage.isReady()
        }
    }
}
