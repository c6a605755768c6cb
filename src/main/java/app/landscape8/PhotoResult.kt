/*
 * Mutable holder for one landscape photo's type, info, preview URI and status flags.
 */
package app.landscape8

import android.net.Uri
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class PhotoResult {
	var type = 0
	var landscapeInfo: LandscapeInfo? = null
	var previewUri: Uri? = null
	var isLoaded = false
	var isEnabled = false
	var isDefault = false

	companion object
}
