package app.landscape.card

import android.content.Context
import android.content.Intent
import app.actionmode.LandscapeViewItem

/**
 * Sharing a landscape from its card: builds the cover picture and link with
 * [LandscapeCoverShareController] and reports progress, the share intent to start, or an error.
 */
class MyLandscapeCoverShareController(context: Context) {
    private val controller = LandscapeCoverShareController(context)

    var onError: ((String?) -> Unit)? = null
    var onProgress: ((Boolean) -> Unit)? = null
    var onStartActivity: ((Intent) -> Unit)? = null

    init {
        controller.onBusyChanged = { busy -> onProgress?.invoke(busy) }
        controller.onShareIntent = { intent -> onStartActivity?.invoke(intent) }
        // The controller reports only a failure message through this callback.
        controller.onUrlReady = { message -> onError?.invoke(message) }
    }

    fun share(item: LandscapeViewItem) {
        controller.shareAsync(item)
    }

    fun dispose() {
        onError = null
        onProgress = null
        onStartActivity = null
        controller.onBusyChanged = null
        controller.onShareIntent = null
        controller.onUrlReady = null
    }
}
