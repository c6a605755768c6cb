/*
 * Loads the options JSON from disk into Options.loading as a JsonDiskLoadTask. The constructor
 * picks the file, onJsonParsed stores the parsed object, and doFinish marks the options loaded and
 * applies them. The companion object builds StorageOptions and SettingsStore adapters whose
 * members forward to GeneralOptions, HudOptions, UserOptions, DebugSettings and Options.loading.
 * Callers can use those interfaces without holding any state of their own.
 */
package app.settings2

import android.net.Uri
import app.config.SettingsStore
import java.io.File
import app.config2.Log2
import org.json.JSONObject
import rs.lib.json.JsonDiskLoadTask
import rs.lib.task2.Task
import rs.lib.task2.TaskEvent
import app.storage.StorageOptions
import util.StringUtils
import user.UserOptions
import yo.lib.model.repository.Options

class OptionsLoader : JsonDiskLoadTask() {
    init {
        if (Options.LOAD_TEST_FILE) {
            // In test mode, the path string is set instead of a File, and skipIfMissing is left
            // unchanged.
            path = "test_options.js"
        } else {
            // This local val shadows the inherited path property, which this branch leaves as it
            // was.
            val path = Options.loading.path
            var optionsFile = File(path)
            // If neither the main file nor the copy exists, the missing main file stays selected.
            if (!optionsFile.exists()) {
                // Use the ".oldFile" copy only when it is present
                val oldFile = File(path + ".oldFile")
                if (oldFile.exists()) {
                    optionsFile = oldFile
                }
            }
            file = optionsFile
            skipIfMissing = true
        }
    }

    override fun onJsonParsed(json: JSONObject) {
        // The parsed object replaces the whole Options.loading json.
        Options.loading.json = json
    }

    override fun doFinish(e: TaskEvent) {
        // The options are marked loaded and applied on every finish, so a failed read still
        // applies whatever json Options.loading holds; the error is only logged.
        val options = Options.loading
        options.isLoaded = true
        options.apply()
        if (!isSuccess()) {
            Log2.log("Options read, error", StringUtils.trimIndent("\n     error...\n     " + getError() + "\n     "))
        }
    }

    companion object {
        @JvmStatic
        fun getPreferences(): StorageOptions {
            // Each call builds a new adapter, and the adapters keep no fields, so separate
            // instances behave alike.
            return createPreferences()
        }

        @JvmStatic
        fun getSettings(): SettingsStore {
            return createSettings()
        }

        fun createPreferences(): StorageOptions {
            // Only these five members are overridden; everything else comes from StorageOptions
            // itself.
            return object : StorageOptions() {
                override fun getBoolean(key: String, defValue: Boolean): Boolean {
                    return GeneralOptions.getBoolean2(key, defValue)
                }

                override fun getUri(key: String): Uri {
                    return GeneralOptions.getUri(key)
                }

                override fun putString(key: String, value: String?) {
                    GeneralOptions.putStringOption(key, value)
                }

                override fun remove(key: String?) {
                    GeneralOptions.removeOption(key)
                }

                override fun putBoolean(key: String, value: Boolean) {
                    GeneralOptions.setBoolean(key, value)
                }
            }
        }

        fun createSettings(): SettingsStore {
            return object : SettingsStore() {
                override fun getInstallTime(): Long {
                    return GeneralOptions.getActivitySessionCount()
                }

                override fun getVersionName(): String {
                    return HudOptions.getLastGeoLocationId()
                }

                override fun getTaskQueue(): rs.lib.task2.Task2 {
                    // This returns the task stored on Options.loading, not a new one.
                    return Options.loading.loadTask
                }

                override fun getUserId(): String {
                    return UserOptions.getUserId()
                }

                override fun isPremium(): Boolean {
                    return DebugSettings.isLandscapesLockingDisabled()
                }

                override fun isLoggedIn(): Boolean {
                    return HudOptions.isKeyboardVisible()
                }

                override fun setUserId(value: String?) {
                    HudOptions.setLastGeoLocationId(value)
                }

                override fun setPremium(value: Boolean) {
                    HudOptions.setKeyboardVisible(value)
                }

                override fun setNotificationsEnabled(value: Boolean) {
                    // Only true has an effect, calling markPhotoLandscapeMade; false does nothing,
                    // so this setter never clears that mark.
                    if (value) {
                        GeneralOptions.markPhotoLandscapeMade()
                    }
                }

                override fun setToken(value: String?) {
                    UserOptions.setToken(value)
                }
            }
        }
    }
}
