package base

import android.content.Context
import rs.lib.task2.Task2

/**
 * A source of remote config values (Firebase Remote Config in the app): bundled defaults, fetch,
 * activate and typed getters.
 */
interface RemoteConfigProvider {
    fun setDeveloperMode(isDeveloperMode: Boolean)

    /**
     * Fetches values younger than cacheExpiration seconds from the cache, others from the server.
     */
    fun createFetchTask(cacheExpiration: Long): Task2

    /**
     * Loads the defaults of the XML resource xmlResourceId.
     */
    fun createDefaultsTask(context: Context, xmlResourceId: Int): Task2

    /**
     * Makes the last fetched values visible to the getters.
     */
    fun activate2()

    fun getLong3(key: String): Long

    fun getBoolean3(key: String): Boolean

    fun getString3(key: String): String?
}
