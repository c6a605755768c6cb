/*
 * Lists landscape archive files from a plain directory chosen by category and fills in each one's
 * manifest on request. For the "author" category, getItems may first migrate files through
 * HeaderViewAdapter and post any id remapping to LandscapeReferenceUpdater. It then lists the
 * folder, stores file entries sorted newest first and returns placeholder items. loadAsync finds
 * the file for an id in that stored list, reads "landscape.ywlj" from the zip, builds a
 * LandscapeInfo, registers it in LandscapeInfoCollection on the main thread and passes a completed
 * item to the callback. The companion holds the numbered folder paths, thumbnail file lookup,
 * building items from known info, and deletion.
 */
package app.model

import app.config.AppName
import app.config.AppRegistry
import app.actionmode.LandscapeViewItem
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import core.mainThread
import core.now
import app.file.AppPaths
import app.file.FileHandle
import app.file.TaskFilter
import app.file.ZipReader
import app.json2.JsonUtils
import app.landscape.repository.LandscapeReferenceUpdater
import app.request.PermissionType
import rs.lib.task2.ResultTask
import rs.lib.task2.Task2
import storage.StorageRegistry
import threading.assertNotWorkerThread
import app.res.LandscapeThumbnailNamer
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest

class FileLandscapeRepository(private val myCategory: String) : ItemSource() {
    private var pinned = false
    private var showHidden = false
    /**
     * Cleared and refilled only by a successful getItems listing; buildItemInfo searches nothing
     * else.
     */
    private val items = mutableListOf<FileEntry>()
    private val loadTasks = mutableMapOf<String, Task2>()
    private val logTag = "FileLandscapeRepository::$myCategory"
    /**
     * Evaluated on every access. "author" uses folder type 1 and "recent" uses type 4. Any other
     * category throws IllegalArgumentException on first use, not at construction.
     */
    private val landscapeCategoryDir: FileHandle
        get() = when (myCategory) {
            "author" -> {
                // landscapes folder in external storage
                val path = getDirectoryPath(1)
                FileHandle(path)
            }
            "recent" -> {
                // imported landscapes folder
                val path = getDirectoryPath(4)
                FileHandle(path)
            }
            else -> {
                throw IllegalArgumentException("Unexpected category $myCategory")
            }
        }
    
    fun setPinned(b: Boolean) {
        pinned = b
    }
    
    fun setShowHidden(b: Boolean) {
        showHidden = b
    }
    
    override fun hasName(landscapeId: String): Boolean {
        return landscapeId.contains("file://" + landscapeCategoryDir.path)
    }
    
    override fun deleteItem(landscapeItem: LandscapeViewItem): Boolean {
        return deleteLandscape(landscapeItem)
    }
    
    override fun isActive(): Boolean =
        StorageRegistry.storageBackend.hasPermission(PermissionType.STORAGE)
    
    /**
     * Item ids are built from each file's absolute path, and loadedAt is the file's modification
     * time, which drives the sort.
     */
    override fun getItems(): List<LandscapeViewItem> {
        val hvAdapter = HeaderViewAdapter()
        // Perform migrations only for author category.
        if (hvAdapter.needsMigration() && myCategory == "author") {
            Log2.d("FileLandscapeRepository", "loadInfoAndViewItems: performing migration")
            val ok = hvAdapter.migrate()
            Log2.d("FileLandscapeRepository", "loadInfoAndViewItems: finished ok=$ok")
            // A failed migration is reported, but listing still goes ahead with whatever files are
            // present.
            if (!ok) {
                ErrorReporter.instance.report(IllegalStateException("Landscape migration failed"))
            }
            val migrationMap = hvAdapter.migrationMap()
            // Reference updates are posted to the main thread and run after this method has
            // returned.
            if (migrationMap.isNotEmpty()) {
                mainThread().post {
                    LandscapeReferenceUpdater.updateLandscapeReferences2(migrationMap)
                }
            }
        }
        val result = mutableListOf<FileEntry>()
        val dir = landscapeCategoryDir
        // The filter accepts everything listFiles2 offers. A null listing returns an empty list
        // and leaves the previous items untouched.
        val fileList = dir.listFiles2(object : TaskFilter {
            override fun accept(file: FileHandle): Boolean = true
        }) ?: return emptyList()
        for (lsFile in fileList) {
            val lsPath = lsFile.path
            val landscapeId = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(lsPath)
            val item = LandscapeViewItem(myCategory, landscapeId).also { i ->
                i.loadedAt = lsFile.lastModified2()
                i.nearby = true
                i.infoPending = true
            }
            result.add(FileEntry(item, lsFile))
        }
        // Sorted newest first with the same reverse comparison as compareByModified below.
        result.sortWith { item1, item2 -> compareByModified(item1, item2) }
        
        val items2 = result.map { it.item }
        // Replaced only after sorting, so the stored entries and the returned list share one
        // order.
        items.clear()
        items.addAll(result)
        
        return items2
    }
    
    /**
     * Reverse order of loadedAt: for 100 against 200 it returns +1, placing the newer item first.
     */
    private fun compareByModified(b1: FileEntry, b2: FileEntry): Int {
        val l1 = b1.item.loadedAt
        val l2 = b2.item.loadedAt
        return if (l1 < l2) {
            +1
        } else if (l1 == l2) {
            0
        } else -1
    }
    
    override fun loadAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        Log2.d(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")
        // A repeated request for an id that is still loading is dropped, and its callback never
        // runs.
        if (loadTasks.containsKey(item.landscapeId)) return
        val task = object : ResultTask<LandscapeViewItem?>() {
            override var result: LandscapeViewItem? = null

            override fun doRun() {
                result = buildItemInfo(item)
            }
        }
        loadTasks[item.landscapeId] = task
        // The entry is removed before any callback. A null result skips the callback, so the id
        // can be requested again.
        task.onFinishSignal.add {
            loadTasks.remove(item.landscapeId)
            task.result?.let {
                callback(it)
            }
        }
        task.start()
    }
    
    /**
     * Returns null when the id is not in the stored list, the zip has no "landscape.ywlj" entry,
     * or hasManifest is false. If the JSON does not parse, the manifest is left unread and
     * unsealed, and the hasManifest check decides the outcome.
     */
    private fun buildItemInfo(p: LandscapeViewItem): LandscapeViewItem? {
        assertNotWorkerThread()
        val b = items.firstOrNull { it.item.landscapeId == p.landscapeId } ?: return null
        val file = b.file
        val manifestString = ZipReader.readZipEntryText(file.path, "landscape.ywlj") ?: return null
        val json = JsonUtils.parseObjectSafe(manifestString)
        val manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        val info = LandscapeInfo(p.landscapeId)
        info.manifest = manifest
        if (!info.hasManifest) {
            Log2.e("loadItems: ERROR manifest not loaded " + file.path)
            return null
        }
        saveToCollection(info)
        val item2 = LandscapeViewItem(p.category, p.landscapeId).also { i ->
            i.landscapeInfo = info
            i.loadedAt = file.lastModified2()
            // The thumbnail points into the cache folder returned by getFileForInfo; the file may
            // not exist yet.
            i.thumbnailPath = "file://" + getFileForInfo(info).path
            var title = file.getName3()
            if (title.endsWith(".yla")) {
                title = title.substring(0, title.length - 4)
            }
            i.title = title
            // An item is enabled only when hidden items are shown and the title is not empty:
            // "x.yla" gives "x" (enabled), while ".yla" gives "" (disabled).
            i.enabled = showHidden && title.isNotEmpty()
            i.downloaded = pinned
            i.updatable = true
        }
        return item2
    }
    
    /**
     * Posted to the main thread. An existing entry with the same id keeps its identity and only
     * takes the new manifest.
     */
    private fun saveToCollection(info: LandscapeInfo) {
        mainThread().post {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val info2 = LandscapeInfoCollection.get(id)
            if (info2 == null) {
                LandscapeInfoCollection.put(info)
            } else {
                info2.manifest = info.manifest
            }
        }
    }
    
    private inner class FileEntry(val item: LandscapeViewItem, val file: FileHandle)
    
    companion object LocalCollectionInfoSaver {
        /**
         * Builds an item from info that is already loaded, stamped with the current time, never
         * selectable, and enabled only under the debug flag. Each tag is built from manifest.name,
         * so when both conditions hold, " (nosky)" replaces " (auto)" instead of adding to it.
         */
        private fun createItem(itemCategory: String, info: LandscapeInfo): LandscapeViewItem {
            val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
            val item = LandscapeViewItem(itemCategory, landscapeId).also { i ->
                i.landscapeInfo = info
                i.loadedAt = now()
                i.title = info.manifest.name
                if (DebugFlags.showSkyTags && info.defaultView.manifest.wasSkyAutoMasked) {
                    i.title = info.manifest.name + " (auto)"
                }
                if (DebugFlags.showSkyTags && !info.defaultView.manifest.wantSky) {
                    i.title = info.manifest.name + " (nosky)"
                }
                i.selectable = false
                i.enabled = DebugFlags.showSkyTags
            }
            return item
        }
        
        fun buildItemForCategory(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val item = createItem(category, landscapeInfo)
            item.thumbnailPath = "file://" + getFileForInfo(landscapeInfo).path
            return item
        }
        
        /**
         * A null localPath throws through checkNotNull. Only a successful delete removes the id
         * from AppRegistry's repository; otherwise the failure is logged and false is returned.
         */
        fun deleteLandscape(item: LandscapeViewItem): Boolean {
            val path: String? = item.landscapeInfo?.localPath
            checkNotNull(path)
            val lsFile = FileHandle(path)
            val successful = lsFile.delete2()
            if (successful) {
                AppRegistry.landscapeRepository.removeLandscape(item.landscapeId)
                return true
            }
            Log2.i("landscape deleted yes=$successful, $path")
            return false
        }
        
        fun getDirectory(type: Int): FileHandle {
            return FileHandle(getDirectoryPath(type))
        }
        
        /**
         * Supports types 1 (own landscapes), 3 (thumbnails) and 4 (imported); any other number,
         * including 2, throws. Type 4 uses the external cache folder when one exists, and
         * otherwise the internal cache.
         */
        fun getDirectoryPath(type: Int): String {
            return when (type) {
                // own landscapes
                1 -> AppPaths.instance.getExternalStoragePath() + FileHandle.separator + AppName.getAppName() + FileHandle.separator + "landscape"
                // thumbnails
                3 -> FileHandle(AppPaths.instance.getCachePath(), ".thumbnails").path
                // imported landscapes
                4 -> {
                    val paths = AppPaths.instance
                    val path = paths.getExternalCachePath() ?: paths.getCachePath()
                    FileHandle(path, "imported_landscapes").path
                }
                else -> throw IllegalArgumentException("Not implemented yet")
            }
        }
        
        /**
         * The thumbnail lives in the type 3 folder under the name from LandscapeThumbnailNamer;
         * the handle is built whether or not the file exists.
         */
        fun getFileForInfo(landscapeInfo: LandscapeInfo): FileHandle {
            val dir = getDirectoryPath(3)
            val fileName = LandscapeThumbnailNamer.getThumbnailFileName(landscapeInfo)
            return FileHandle(dir, fileName)
        }

        /** The cached thumbnail file of the landscape (same as [getFileForInfo]). */
        fun getFileHandle(landscapeInfo: LandscapeInfo): FileHandle = getFileForInfo(landscapeInfo)

        /** The landscape's own file is on this device. */
        fun isLocallyStored(item: LandscapeViewItem): Boolean {
            // Returns false when the info or its localPath is null; otherwise the result depends
            // on whether the file exists.
            val path = item.landscapeInfo?.localPath ?: return false
            return FileHandle(path).exists2()
        }
    }
}
