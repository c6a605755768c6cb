/*
 * Locates and creates the app's landscape folders inside a storage-access tree whose URI is kept
 * in preferences under windowFolderKey. initializeWithUri takes permission on the picked tree,
 * stores its URI and builds the folder set. initDirs either uses the picked folder itself when it
 * is named YoWindow or finds or creates a YoWindow child, then finds or creates my and imported
 * under it. The resolved folders are cached in dirs: getDir reads that cache, while ensureDir
 * rebuilds it first. forgetFolder drops the stored URI and releases the permission.
 */
package app.storage2

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import app.alarms.DirUtils
import app.alarms.UriPermissionUtil
import app.config2.AppContextHolder
import app.config2.ErrorReporter
import app.config2.Log2
import app.math.AppUtil
import app.storage.AppGlobals
import app.storage.StorageOptions

class LandscapeStorage {
    private val context: Context = AppContextHolder.getContext()
    private var dirsReady = false
    private var dirs: StorageDirs? = null

    /**
     * folderName is the exact on-disk folder name, and fromValue maps it back to the constant.
     */
    enum class DirType(@JvmField val folderName: String) {
        YOWINDOW("YoWindow"), MY("my"), IMPORTED("imported")
    }

    private fun getPrefs(): StorageOptions {
        return AppGlobals.options
    }

    /**
     * Returns null until one initDirs call has fully succeeded.
     */
    private fun getDir(dirType: DirType): DocumentFile? {
        val dirs = this.dirs ?: return null
        return when(dirType) {
            DirType.YOWINDOW -> dirs.yoWindowDir
            DirType.IMPORTED -> dirs.importedDir
            DirType.MY -> dirs.myDir
        }
    }

    /**
     * The check is a plain prefix match on URI strings. It is false when no root is stored or when
     * the target folder cannot be resolved.
     */
    fun isInDir(uri: String, type:DirType):Boolean {
        getPrefs().getUri(StorageOptions.windowFolderKey)?:return false
        val dir = (getDir(type)?:ensureDir(type)?:return false).uri.toString()
        return uri.startsWith(dir)
    }

    /**
     * Each call goes back to storage through initDirs and may create folders.
     */
    fun ensureDir(dirType: DirType):DocumentFile? {
        initDirs() ?: return null
        return getDir(dirType)
    }

    private fun initDirs(): StorageDirs? {
        // The set is built locally and only stored into this.dirs when all three folders resolve,
        // so a failed attempt leaves the previous cache in place.
        var dirs = StorageDirs()
        var rootDirUri = getPrefs().getUri(StorageOptions.windowFolderKey) ?: return null
        // dirsReady only gates this debug log; it is set after success and cleared by forgetFolder
        // and initializeWithUri.
        if (!this.dirsReady) {
            Log2.debug("LandscapeStorage", "initDirs: $rootDirUri")
        }
        val rootDirDoc = DocumentFile.fromTreeUri(context, rootDirUri)
        if (rootDirDoc == null) {
            Log2.error("Problem opening root dir document file")
            return null
        }

        // A picked folder already named YoWindow is used directly rather than nesting a second
        // YoWindow inside it.
        if (rootDirDoc.name == DirType.YOWINDOW.folderName) {
            dirs.yoWindowDir = rootDirDoc
            Log2.debug("LandscapeStorage", "initDirs: using root dir as YoWindow folder")
        }
        else {
            // we'll need to look for the subfolder or create it
            dirs.yoWindowDir = DirUtils.getOrCreateDir(rootDirDoc, DirType.YOWINDOW.folderName)
            if (dirs.yoWindowDir == null) {
                Log2.error("YoWindow dir was NOT created")
                return null
            }
        }
        dirs.myDir = DirUtils.getOrCreateDir(dirs.yoWindowDir, DirType.MY.folderName)
        dirs.importedDir = DirUtils.getOrCreateDir(dirs.yoWindowDir, DirType.IMPORTED.folderName)

        if (dirs.myDir == null || dirs.importedDir == null) {
            // A missing folder is recorded as the string "null" in the report keys.
            ErrorReporter.setCustomKey("my_dir", dirs.myDir?.uri.toString())
            ErrorReporter.setCustomKey("imported_dir", dirs.importedDir?.uri.toString())
            Log2.error("Failed to find or create a landscape dir")
            return null
        }
        this.dirsReady = true
        this.dirs = dirs
        return dirs
    }

    fun forgetFolder() {
        val prefs = getPrefs()

        val rootUri = prefs.getUri(StorageOptions.windowFolderKey)?:return

        Log2.debug("LandscapeStorage", "forgetCurrentStorageFolder: $rootUri")
        getPrefs().remove(StorageOptions.windowFolderKey)
        this.dirsReady = false
        // Permission is released only on API 19 and later; the preference is removed on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UriPermissionUtil.releasePermission(context, rootUri)
        }
    }

    @SuppressLint("NewApi")
    fun initializeWithUri(uri: Uri) {
        AppUtil.flushQueue()
        UriPermissionUtil.takePermission(context, uri)
        val rootDir = DocumentFile.fromTreeUri(context, uri)
        // If the tree cannot be opened, the previously stored URI stays and initDirs runs against
        // it.
        if (rootDir!=null) {
            getPrefs().putString(StorageOptions.windowFolderKey, rootDir.uri.toString())
        }
        this.dirsReady = false
        // On failure, the stored root is cleared so hasAccess later reports false.
        if (initDirs() == null) {
            Log2.error("initializeWithUri: can not access storage dir")
            getPrefs().putString(StorageOptions.windowFolderKey, null)
        }
    }

    fun hasAccess(): Boolean {
        // Reports false before AppGlobals is initialized, without reading preferences.
        if (!AppGlobals.initialized) return false
        val uri = getPrefs().getUri(StorageOptions.windowFolderKey)
        return uri != null && UriPermissionUtil.hasPermission(context, uri)
    }

    fun isReady(): Boolean {
        // Beyond permission, readiness requires the YoWindow folder to resolve, which may create
        // it along with my and imported.
        if (!hasAccess()) return false
        val yoWindowDir = ensureDir(DirType.YOWINDOW)
        return yoWindowDir != null
    }

    companion object {
        /**
         * A linear, case-sensitive search over folderName. Any unknown name throws
         * IllegalArgumentException.
         */
        fun fromValue(value:String):DirType {
            DirType.values().forEach {
                if (it.folderName == value) return it
            }
            throw IllegalArgumentException("Unknown value $value")
        }
    }

}

/**
 * A mutable holder for the three resolved folders; initDirs commits it only once all three are
 * non-null.
 */
private class StorageDirs {
    var yoWindowDir: DocumentFile? = null
    var myDir: DocumentFile? = null
    var importedDir: DocumentFile? = null
}
