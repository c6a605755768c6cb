package props

import android.net.Uri
import android.os.Bundle
import app.editor.EditorTool
import app.request.IntentParams

/** Opening the photo editor for a landscape: its uri, extras for the editor and the request code. */
class SkyEraserRequest(val uri: Uri?, val requestCode: Int, val extras: Bundle? = null) {
    override fun toString(): String = "SkyEraserRequest(uri=$uri, requestCode=$requestCode)"

    companion object {
        /**
         * From an editor request of the landscape edit controller: the properties screen answers
         * with request code 4, the other editor screens with 3.
         */
        fun of(params: IntentParams): SkyEraserRequest {
            val extras = params.extras
            val isProperties = extras?.getString("EXTRA_SCREEN") == EditorTool.PROPERTIES.label
            return SkyEraserRequest(params.uri, if (isProperties) 4 else 3, extras)
        }
    }
}
