package app.res

import android.content.Context
import android.net.Uri
import app.config2.AppContextHolder
import app.file.FileHandle
import app.content.ContentResolverUtils
import util.FileUtil
import yo.lib.mp.gl.landscape.model.LandscapeInfo

object LandscapeThumbnailNamer {
    fun getThumbnailFileName(info: LandscapeInfo): String {
        val localPath = info.getLocalPath()
        // Uses the local file name whenever a local path exists, else the id's file name when the id
        // is not a content URL.
        if (localPath != null || !LandscapeInfo.isContentUrl(info.id)) {
            return FileHandle(localPath ?: info.id).getName3() + ".thumb_new2"
        }

        val uri = Uri.parse(info.id)

        val sb = StringBuilder()
        val context: Context = AppContextHolder.getContext()
        val contentInfo = ContentResolverUtils.getContentInfo(context, uri)
        if (contentInfo == null) {
            // Without content info the last path segment is used, and a URI with no path segment
            // throws.
            sb.append(FileUtil.formatFileName(checkNotNull(uri.lastPathSegment)))
        } else {
            sb.append(contentInfo.name)
            sb.append("_")
            // The URI hash tells apart different documents that share a display name.
            sb.append(FileUtil.formatFileName(uri.hashCode().toString()))
        }
        sb.append(".thumb_new2")
        return sb.toString()
    }
}
