/*
 * Forwards SettingsWriter calls to Crashlytics: log2 adds a log line, each put method sets a
 * custom key of its type, and reportError records a non-fatal exception.
 */
package app.core

import app.config2.SettingsWriter
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogger: SettingsWriter {

    override fun log2(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }

    override fun putLong(key: String, v: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putBoolean(key: String, v: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putInt(key: String, v: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putFloat(key: String, v: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putString(key: String, v: String?) {
        // A null value is stored as the text "null", so in reports it looks the same as the string
        // "null".
        FirebaseCrashlytics.getInstance().setCustomKey(key, if (v == null) "null" else v)
    }

    override fun reportError(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
