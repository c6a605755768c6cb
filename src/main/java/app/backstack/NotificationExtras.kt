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

    /**
     * The app was opened from one of its notifications: a push message or the rain or temperature
     * leap notification.
     */
    @JvmStatic
    fun isNotificationIntent(intent: Intent): Boolean {
        return isFirebaseNotificationIntent(intent)
                || intent.hasCategory("rain_notification")
                || intent.hasCategory("temperature_leap_notification")
    }
}
