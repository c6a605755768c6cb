package media.cache

import android.net.Uri
import app.actionmode.LandscapeViewItem
import app.model.DocumentsLandscapeRepository
import app.model.FileLandscapeRepository
import com.squareup.picasso.Picasso
import java.io.File
import yo.lib.mp.gl.landscape.model.LandscapeInfo

object LandscapeFiles {
    @JvmStatic
    fun hasLocalCopy(item: LandscapeViewItem): Boolean {
        // landscapeInfo must be set or this throws. A local path wins over a content URI; with
        // neither, there is no local copy.
        return checkNotNull(item.landscapeInfo).let {
            when {
                it.localPath != null -> FileLandscapeRepository.LocalCollectionInfoSaver.isLocallyStored(item)
                it.isContentUri() -> DocumentsLandscapeRepository.CollectionSaver.hasLocalItem(item)
                else -> false
            }
        }
    }

    @JvmStatic
    fun removeCachedItem(item: LandscapeViewItem) {
        val file = File(checkNotNull(item.thumbnailPath).replace("file://", ""))
        file.delete()
        Picasso.get().invalidate(file)
    }

    /**
     * Deletes the landscape's own file (a local .yla or a shared-storage document) and its cached
     * thumbnail. False when the file could not be deleted.
     */
    @JvmStatic
    fun delete(item: LandscapeViewItem): Boolean {
        val info = checkNotNull(item.landscapeInfo)
        val ok = if (info.isContentUri()) {
            DocumentsLandscapeRepository.deleteLandscape(item)
        } else {
            FileLandscapeRepository.deleteLandscape(item)
        }
        if (ok) invalidateCachedInfo(info)
        return ok
    }

    /** The landscape file changed (edited): its cached thumbnail is dropped so it is made again. */
    @JvmStatic
    fun refresh(info: LandscapeInfo) {
        invalidateCachedInfo(info)
    }

    @JvmStatic
    fun invalidateCachedInfo(info: LandscapeInfo) {
        val fileHandle = FileLandscapeRepository.LocalCollectionInfoSaver.getFileHandle(info)
        fileHandle.delete2()
        Picasso.get().invalidate(Uri.parse("file://" + fileHandle.path))
    }
}
