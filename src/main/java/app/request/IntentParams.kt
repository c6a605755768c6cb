package app.request

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import app.math.ValueMap

class IntentParams(
    var flags: Int = 0,

    var extras: Bundle? = null,

    var target: ValueMap? = null,
) {
    var uri: Uri? = null

    var clipData: ClipData? = null

    /** Request code of the navigation (same value as [flags]). */
    var code: Int
        get() = flags
        set(value) {
            flags = value
        }

    /** Extras of the navigation (same bundle as [extras]). */
    var payload: Bundle?
        get() = extras
        set(value) {
            extras = value
        }

    /** Returns a new instance holding the same values. */
    fun copy(): IntentParams {
        // Shallow copy: extras, target, uri and clipData are shared with the original.
        val params = IntentParams()
        params.flags = flags
        params.extras = extras
        params.target = target
        params.uri = uri
        params.clipData = clipData
        return params
    }
}
