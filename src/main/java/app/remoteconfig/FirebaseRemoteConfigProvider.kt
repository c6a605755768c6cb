/*
 * Adapts Firebase Remote Config to the app's RemoteConfigProvider interface. The value getters and
 * activate go straight to the shared FirebaseRemoteConfig instance, while fetching and loading
 * defaults are handed off to RemoteConfigFetchTask and DefaultsTask. The instance is created
 * lazily, so Firebase is set up only on first use.
 */
package app.remoteconfig

import android.content.Context
import core.AppContext
import base.RemoteConfigProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rs.lib.task2.Task2

class FirebaseRemoteConfigProvider : RemoteConfigProvider {

    /**
     * Runs once, on the first read of firebaseConfig. initializeApp runs before getInstance so
     * that the default Firebase app exists when the instance is requested.
     */
    private val configLazy = lazy {
        FirebaseApp.initializeApp(AppContext.instance.context)
        FirebaseRemoteConfig.getInstance()
    }

    private val firebaseConfig: FirebaseRemoteConfig
        get() = configLazy.value

    override fun setDeveloperMode(isDeveloperMode: Boolean) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        firebaseConfig.setConfigSettingsAsync(configSettings)
    }

    override fun createFetchTask(cacheExpiration: Long): Task2 {
        return RemoteConfigFetchTask(cacheExpiration)
    }

    override fun getLong3(key: String): Long {
        return firebaseConfig.getLong(key)
    }

    override fun getBoolean3(key: String): Boolean {
        return firebaseConfig.getBoolean(key)
    }

    override fun activate2() {
        firebaseConfig.activate()
    }

    override fun getString3(key: String): String {
        return firebaseConfig.getString(key)
    }

    override fun createDefaultsTask(context: Context, xmlResourceId: Int): Task2 {
        return DefaultsTask(xmlResourceId)
    }
}
