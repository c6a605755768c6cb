package props

import android.net.Uri
import android.os.Bundle

/** Opening the photo editor for a landscape: its uri, extras for the editor and the request code. */
class SkyEraserRequest(val uri: Uri?, val requestCode: Int, val extras: Bundle? = null) {
    override fun toString(): String = "SkyEraserRequest(uri=$uri, requestCode=$requestCode)"
}
