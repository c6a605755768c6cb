/*
 * Sends events, screen views and user properties to Firebase Analytics. The FirebaseAnalytics
 * instance is fetched lazily from the app context on first use. trackScreen goes through
 * logEvent2, so screen views get the same debug log and map-to-Bundle conversion as other events.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import app.config2.AnalyticsTracker
import core.AppContext
import app.config2.Log2
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.LinkedHashMap

@SuppressLint("MissingPermission")
class FirebaseAnalyticsTracker : AnalyticsTracker {
    private val analyticsLazy = lazy { FirebaseAnalytics.getInstance(AppContext.system.context) }
    private val firebaseAnalytics: FirebaseAnalytics
        get() = analyticsLazy.value

    override fun logEvent2(name: String, params: Map<String, String>?) {
        Log2.debug("RsFirebaseAnalytics", name)
        // The Bundle stays null when params is null, so the event is sent without parameters; an
        // empty map gives an empty Bundle instead.
        var bundle: Bundle? = null
        params?.let {
            bundle = Bundle()
            for ((key, value) in it) {
                bundle?.putString(key, value)
            }
        }
        firebaseAnalytics.logEvent(name, bundle)
    }

    override fun trackScreen(activity: Activity, screenName: String?) {
        val map = LinkedHashMap<String, String>()
        // With a null screen name the event is still sent, with an empty map.
        screenName?.let {
            map.put("firebase_screen_id", it)
        }
        logEvent2(FirebaseAnalytics.Event.SCREEN_VIEW, map)
    }

    override fun setUserProperty2(key: String, value: String?) {
        firebaseAnalytics.setUserProperty(key, value)
    }
}
