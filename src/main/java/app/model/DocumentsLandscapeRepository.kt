/*
 * Lists landscape documents from one shared storage folder chosen by category and fills in each
 * landscape's details on request. getItems must run first. It snapshots the folder into a private
 * list of entries sorted newest first and returns placeholder items marked infoPending. loadAsync
 * then looks an item up in that snapshot, reads its LandscapeInfo from the document URI, registers
 * the info in LandscapeInfoCollection on the main thread and hands a completed item to the
 * callback. Deletion goes through the companion, which also drops the landscape from the app
 * registry.
 */
package app.model

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.config.AppRegistry
import app.actionmode.LandscapeViewItem
import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.Log2
import core.mainThread
import core.now
import app.storage2.LandscapeStorage
import app.storage2.LandscapeStorage.DirType
import host.AppHost
import actions.LandscapeInfoLoader
import rs.lib.task2.ResultTask
import rs.lib.task2.Task2
import storage.StorageRegistry
import threading.assertNotWorkerThread
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.utils.InputStreamHelper

/**
 * Construction throws for any category other than "author" or "recent", because init resolves the
 * folder through getDirType.
 */
class DocumentsLandscapeRepository(private val category: String) : ItemSource() {
    private val logTag = "DocumentsLandscapeRepository::$category"
    /**
     * Replaced as a whole by each getItems call; buildItemInfo searches only this list, so an id
     * missing from the latest listing yields no item.
     */
    private var items: List<DocumentsEntry> = mutableListOf()
    private var pinned = false
    /**
     * Keyed by landscape id; an entry exists only while that id's task is unfinished, and it
     * blocks duplicate loads.
     */
    private val loadTasks = mutableMapOf<String, Task2>()
    private lateinit var categoryDir: String

    init {
        initCategoryDir()
    }

    fun setPinned(b: Boolean) {
        pinned = b
    }

    // Has no effect for document storage
    fun setAutoRefresh(v: Boolean) {
    }

    /**
     * "author" maps to DirType.MY and "recent" to DirType.IMPORTED; any other category throws
     * Error.
     */
    private fun getDirType(): DirType {
        return when (category) {
            "author" -> DirType.MY
            "recent" -> DirType.IMPORTED
            else -> throw Error("NOT supported $category")
        }
    }

    private fun initCategoryDir() {
        categoryDir = getDirType().folderName
    }

    /**
     * Without storage access this reports false instead of asking the storage about the folder.
     */
    override fun hasName(landscapeId: String): Boolean {
        val storage = StorageRegistry.landscapeStorage
        if (!storage.hasAccess()) return false
        return storage.isInDir(landscapeId, getDirType())
    }

    override fun deleteItem(landscapeItem: LandscapeViewItem): Boolean {
        // Deletes the landscape's document and reports whether the deletion succeeded.
        return CollectionSaver.deleteLandscape(landscapeItem)
    }

    override fun isActive(): Boolean =
        StorageRegistry.landscapeStorage.hasAccess()

    /**
     * Must not run on a worker thread. Returns an empty list when there is no storage access or
     * the folder cannot be ensured. Each item's id is the document URI string, and loadedAt is the
     * file's last-modified time, which drives the sort.
     */
    override fun getItems(): List<LandscapeViewItem> {
        assertNotWorkerThread()
        val t = now()
        val storage = StorageRegistry.landscapeStorage
        if (!storage.hasAccess()) return emptyList()
        val landscapesDir = storage.ensureDir(LandscapeStorage.fromValue(categoryDir)) ?: return emptyList()
        val list = landscapesDir.listFiles()
        val et = now() - t
        Log2.d(logTag, "loadInfoAndViewItems: getting files finished in $et ms")
        val entries = list.map { file ->
            val uri = file.uri
            val item = LandscapeViewItem(category, uri.toString()).also { i ->
                i.loadedAt = file.lastModified()
                i.nearby = true
                i.infoPending = true
            }
            DocumentsEntry(item, file)
        }.toMutableList()
        val et2 = now() - t
        Log2.d(logTag, "loadInfoAndViewItems: created items in $et2 ms")
        // Sorted newest first before the snapshot is stored, so the returned order and the stored
        // list match.
        entries.sortWith { b1, b2 -> compareByModified(b1, b2) }
        val items2: MutableList<LandscapeViewItem> = ArrayList(entries.size)
        entries.forEach { entry -> items2.add(entry.item) }
        // The entries keep the DocumentFile next to each item so buildItemInfo can find the file
        // for an id later.
        this.items = entries
        val et3 = now() - t
        Log2.d(logTag, "loadInfoAndViewItems: finished in $et3 ms")
        return items2
    }

    /**
     * Reverse order of loadedAt: for 100 against 200 it returns +1, so the newer item (200) comes
     * first.
     */
    private fun compareByModified(b1: DocumentsEntry, b2: DocumentsEntry): Int {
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
        // A second request for an id that is still loading returns at once, and its callback is
        // never called.
        if (loadTasks.containsKey(item.landscapeId)) return
        val task = object : ResultTask<LandscapeViewItem?>() {
            override var result: LandscapeViewItem? = null

            override fun doRun() {
                result = buildItemInfo(item)
            }
        }
        loadTasks[item.landscapeId] = task
        // The task is removed before the callback runs. A null result (unknown id or unreadable
        // info) clears the entry without calling back, so a later request can try again.
        task.onFinishSignal.add {
            loadTasks.remove(item.landscapeId)
            task.result?.let {
                callback(it)
            }
        }
        task.start()
    }

    /**
     * Returns null when the id is not in the last listing or the info cannot be loaded. The title
     * is the file name without ".yla", and the debug flag can append both " (auto)" and "
     * (nosky)".
     */
    private fun buildItemInfo(item: LandscapeViewItem): LandscapeViewItem? {
        assertNotWorkerThread()
        val b = items.find { it.item.landscapeId == item.landscapeId } ?: return null
        val file = b.file
        val info = LandscapeInfoLoader().loadLandscapeInfo(InputStreamHelper(AppHost.instance.requireContext()), file.uri) ?: return null
        saveToCollection(info)
        val item2 = LandscapeViewItem(category, file.uri.toString()).also { i ->
            i.landscapeInfo = info
            i.loadedAt = file.lastModified()
            i.thumbnailPath = "file://" + FileLandscapeRepository.getFileForInfo(info).path
            var title = file.name
            if (title != null) {
                // For example, "hill.yla" (length 8) becomes substring(0, 4) = "hill"; names
                // without the suffix are kept as they are.
                if (title.endsWith(".yla")) {
                    title = title.substring(0, title.length - 4)
                }
            }
            i.title = title
            if (DebugFlags.showSkyTags && info.defaultView.manifest.wasSkyAutoMasked) {
                i.title = i.title + " (auto)"
            }
            if (DebugFlags.showSkyTags && !info.defaultView.manifest.wantSky) {
                i.title = i.title + " (nosky)"
            }
            // All items from this source share the repository's pinned setting.
            i.downloaded = pinned
            i.updatable = true
        }
        return item2
    }

    /**
     * Posted to the main thread. If the id is already known, only the manifest of the existing
     * entry is replaced, so holders of that object see the new manifest. A null id throws inside
     * the posted block.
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

    private inner class DocumentsEntry(val item: LandscapeViewItem, val file: DocumentFile)

    companion object CollectionSaver {
        /** The landscape's document still exists in the shared folder. */
        fun hasLocalItem(landscapeItem: LandscapeViewItem): Boolean {
            // landscapeInfo must be set, or checkNotNull throws; its id is read as the document
            // URI.
            val uri = Uri.parse(checkNotNull(landscapeItem.landscapeInfo).id)
            val file = DocumentFile.fromSingleUri(AppContextHolder.requireContext(), uri) ?: return false
            return file.exists()
        }

        /**
         * Returns false when no DocumentFile can be made for the URI or the delete fails. Only a
         * successful delete removes the landscape from AppRegistry's repository.
         */
        fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
            val landscapeInfo = landscapeItem.landscapeInfo
            checkNotNull(landscapeInfo)
            val uri = Uri.parse(landscapeInfo.id)
            val context = AppContextHolder.requireContext()
            val file = DocumentFile.fromSingleUri(context, uri) ?: return false
            val successful = file.delete()
            if (successful) {
                AppRegistry.landscapeRepository.removeLandscape(landscapeItem.landscapeId)
            } else {
                Log2.i("landscape deleted yes=$successful, $uri")
            }
            return successful
        }
    }
}
