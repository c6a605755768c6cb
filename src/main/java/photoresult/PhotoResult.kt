package photoresult

import android.net.Uri
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * What the camera or the picture picker returned to the photo landscape helper: whether a photo
 * came back (isOk), whether it is new (isChanged), its uri and, for a picked picture, the new
 * unsaved landscape made for it.
 */
class PhotoResult {
    var isOk = false
    var isChanged = false
    var uri: Uri? = null
    var landscapeInfo: LandscapeInfo? = null

    override fun toString(): String = "PhotoResult(ok=$isOk, changed=$isChanged, uri=$uri)"
}
