package host

import android.content.Context
import app.config2.AppContextHolder
import app.config2.Dispatcher
import app.database.AppDatabase
import app.database.DatabaseProvider
import rs.lib.thread.ThreadController

/**
 * What the app's model reaches the running app through: the application context, the main
 * thread and the app database.
 */
class AppHost private constructor() {

    fun requireContext(): Context = AppContextHolder.getContext()

    val mainThreadController: ThreadController
        get() = Dispatcher.getMainThreadController()

    fun getDatabase(): AppDatabase = DatabaseProvider.getDatabase()

    /**
     * The way in from Java: AppHost.shared.get().
     */
    class Shared internal constructor() {
        fun get(): AppHost = ourInstance
    }

    companion object {
        private val ourInstance = AppHost()

        @JvmField
        val shared = Shared()

        @JvmStatic
        val instance: AppHost
            get() = ourInstance

        @JvmStatic
        fun instance(): AppHost = ourInstance
    }
}
