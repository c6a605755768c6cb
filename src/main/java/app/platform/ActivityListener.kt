/*
 * Receives activity changes and ignores them, since the callback has no body.
 */
package app.platform

import android.app.Activity

@Suppress("UNUSED_PARAMETER")
class ActivityListener {
    fun onActivityChanged(activity: Activity) {

    }
}
