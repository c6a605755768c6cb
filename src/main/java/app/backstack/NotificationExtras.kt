package app.backstack

import android.content.Intent

object NotificationExtras {
    const val TITLE_KEY = "title"
    const val MESSAGE_KEY = "message"
    const val ID_KEY = "id"
    const val ORIGIN_KEY = "origin"
    const val FIREBASE_ORIGIN_VALUE = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotificationIntent(intent: Intent): Boolean {
        // Both the launcher action and the origin extra must match; a missing extra yields false.
        return Intent.ACTION_MAIN == intent.action && FIREBASE_ORIGIN_VALUE == intent.getStringExtra(ORIGIN_KEY)
    }
}
