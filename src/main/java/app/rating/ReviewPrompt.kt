package app.rating

import android.app.Activity

/**
 * Asks the store for the in-app review of the app (Play Core review in the app).
 */
interface ReviewPrompt {
    fun requestReview(activity: Activity)
}
