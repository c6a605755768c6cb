/*
 * Copies landscape files (.yla) into the imported-landscapes folder, either one picked file or
 * every such file of a chosen folder. Each batch goes to importAll, which records its uris in
 * pending, shows progress and hands the copying to a single worker thread. When the copy ends, a
 * main-thread post clears those uris from pending, hides progress, reports any failure, reloads
 * the organizer's "recent" category and posts each new file uri to importedUri. Pending uris
 * survive saveState and restoreState, and startImport resumes them.
 */
package app.landscape6

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.actionmode.LandscapeOrganizerModel
import app.config2.AppContextHolder
import app.config2.Log2
import app.i18n.Localization
import app.photo.PhotoLandscapeHelper
import app.request.MessageInfo
import app.request.MessageOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Imports landscape files (.yla) into the app's imported-landscapes folder: one file picked by the
 * user, or every landscape file of a folder (restoring landscapes from shared storage). Each
 * imported file's uri is posted to [importedUri]; progress and messages go to the organizer's
 * live data. Copying runs on a worker thread.
 */
class ImportController {
    private var catalog: LandscapeOrganizerModel? = null
    private var progressLiveData: MutableLiveData<MessageOptions>? = null
    private var messageLiveData: MutableLiveData<MessageInfo?>? = null
    private var onSaveLandscapeRequest: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = ArrayList<Uri>()

    private val _importedUri = MutableLiveData<Uri>()
    val importedUri: LiveData<Uri>
        get() = _importedUri

    fun setCatalog(catalog: LandscapeOrganizerModel) {
        this.catalog = catalog
    }

    fun setProgressLiveData(liveData: MutableLiveData<MessageOptions>) {
        progressLiveData = liveData
    }

    fun setMessageLiveData(liveData: MutableLiveData<MessageInfo?>) {
        messageLiveData = liveData
    }

    /** Called when the import needs a folder the app may write to (storage wizard). */
    fun setOnSaveLandscapeRequest(callback: () -> Unit) {
        onSaveLandscapeRequest = callback
    }

    /** Resumes imports left pending (restored state); with none, asks for storage access. */
    fun startImport() {
        if (pending.isEmpty()) {
            onSaveLandscapeRequest?.invoke()
            return
        }
        val uris = ArrayList(pending)
        pending.clear()
        importAll(uris)
    }

    fun importLandscape(uri: Uri) {
        Log2.log(TAG, "importLandscape: $uri")
        importAll(listOf(uri))
    }

    /** Imports every landscape file of the folder [treeUri]. */
    fun restoreFrom(treeUri: Uri) {
        Log2.log(TAG, "restoreFrom: $treeUri")
        val context = AppContextHolder.getContext()
        val dir = DocumentFile.fromTreeUri(context, treeUri)
        // Only plain files whose name ends in ".yla" in any letter case are kept; a file with no
        // name counts as "" and is skipped.
        val files = dir?.listFiles()?.filter { it.isFile && (it.name ?: "").endsWith(".yla", true) } ?: emptyList()
        if (files.isEmpty()) {
            messageLiveData?.setValue(MessageInfo(Localization.translate("No landscapes found"), false))
            return
        }
        importAll(files.map { it.uri })
    }

    /** requestCode 1: access to a folder granted; 2: the default folder was picked. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Besides Activity.RESULT_OK, result code 10 is also accepted; any other result, or a
        // result with no data uri, is ignored.
        if (resultCode != Activity.RESULT_OK && resultCode != 10) return
        val uri = data?.data ?: return
        when (requestCode) {
            1, 2 -> restoreFrom(uri)
        }
    }

    fun saveState(outState: Bundle) {
        outState.putParcelableArrayList(KEY_PENDING, ArrayList(pending))
    }

    fun restoreState(savedInstanceState: Bundle) {
        val list = savedInstanceState.getParcelableArrayList<Uri>(KEY_PENDING) ?: return
        pending.clear()
        pending.addAll(list)
    }

    private fun importAll(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Uris stay in pending while their copy runs, so a state saved mid-import keeps them for
        // startImport to retry.
        pending.addAll(uris)
        // Counts batches started but not yet finished; the matching decrement happens in the
        // main-thread post below, and isRunning reads this count.
        running++
        progressLiveData?.setValue(MessageOptions(true, Localization.translate("Please wait...")))
        executor.execute {
            val imported = ArrayList<Uri>()
            var failed = 0
            for (uri in uris) {
                try {
                    imported.add(copyToImported(uri))
                } catch (e: Exception) {
                    Log2.logException(e)
                    failed++
                }
            }
            mainHandler.post {
                running--
                pending.removeAll(uris)
                progressLiveData?.setValue(MessageOptions.HIDDEN)
                if (failed > 0) {
                    messageLiveData?.setValue(MessageInfo(Localization.translate("Error"), false))
                }
                if (imported.isNotEmpty()) {
                    catalog?.reloadCategory("recent")
                    // Each imported uri is set in turn; active observers get every one, while
                    // observers that are not active then see only the last.
                    for (uri in imported) _importedUri.setValue(uri)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun copyToImported(uri: Uri): Uri {
        val context = AppContextHolder.getContext()
        val helper = PhotoLandscapeHelper(context)
        val dir = File(helper.getLandscapeDir(4))
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Can't create $dir")
        // The name comes from the document, else the uri's last path segment, else
        // "landscape.yla"; a name like "photo" becomes "photo.yla".
        var name = DocumentFile.fromSingleUri(context, uri)?.name ?: uri.lastPathSegment ?: "landscape.yla"
        name = name.substringAfterLast('/')
        if (!name.endsWith(".yla", true)) name = "$name.yla"
        val base = name.removeSuffix(".yla")
        var target = File(dir, name)
        // On a clash the suffix starts at _2: with "park.yla" and "park_2.yla" present, the copy
        // is written as "park_3.yla".
        var n = 1
        while (target.exists()) {
            n++
            target = File(dir, "${base}_$n.yla")
        }
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
        // Both streams are closed by use, also when the copy throws; the exception then reaches
        // importAll's catch.
        input.use { inp -> FileOutputStream(target).use { out -> inp.copyTo(out) } }
        return Uri.fromFile(target)
    }

    companion object {
        private const val TAG = "ImportController"
        private const val KEY_PENDING = "import_pending_uris"
        /**
         * One shared thread, so batches from any controller copy one after another in the order
         * they were started.
         */
        private val executor = Executors.newSingleThreadExecutor()

        @Volatile
        private var running = 0

        /** True while an import is copying files. */
        @JvmStatic
        fun isRunning(): Boolean = running > 0
    }
}
