package app.db

import app.database.AppDatabase
import app.database.DatabaseProvider
import app.widget.store.StoreTask

/**
 * Gives the app's database, opened on first use.
 */
object DatabaseHolder {

    @JvmStatic
    val instance: AppDatabase
        get() = DatabaseProvider.getDatabase()

    @JvmStatic
    fun get(): StoreTask = DatabaseProvider.getDatabase()
}
