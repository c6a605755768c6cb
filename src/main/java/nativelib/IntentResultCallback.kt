package nativelib

import android.content.Intent

/**
 * Gets the result intent of a screen that was opened for a result.
 */
abstract class IntentResultCallback {
    abstract fun onResult(intent: Intent)
}
