/*
 * Builds one generated database on the given SQL driver and exposes its query groups through the
 * store interfaces. Transactions run through the same driver, because it is also passed to the
 * superclass. Callers reach the shared instance through the companion.
 */
package app.database

import app.widget.store.AppdataFile
import app.widget.store.EntryFinder
import app.widget.store.EntryRegistry
import app.widget.store.ItemStore
import app.widget.store.RecordSink
import app.widget.store.StoreTask
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import storage.Database

/**
 * The app's database ("options.db"): json_map, location, appdata_files and landscape_group tables.
 */
class AppDatabase(val sqlDriver: SqlDriver) : TransacterImpl(sqlDriver), StoreTask {

    /**
     * Each query getter below reads from this one object, so all the query groups share the
     * driver.
     */
    private val database = Database(sqlDriver)

    override val jsonMapQueries: EntryFinder
        get() = database.jsonMapQueries

    override val locationQueries: EntryRegistry
        get() = database.locationQueries

    val appdataFilesQueries: ItemStore
        get() = database.appdataFilesQueries

    val landscapeGroupQueries: RecordSink
        get() = database.landscapeGroupQueries

    fun getEntryFinder(): EntryFinder = database.jsonMapQueries

    fun getEntryRegistry(): EntryRegistry = database.locationQueries

    /**
     * Each call wraps the query group in a new DAO, and getAppdataFileDao returns one the same
     * way.
     */
    fun appdataFileDao(): AppdataFileDao = AppdataFileDao(database.appdataFilesQueries)

    fun getAppdataFileDao(): AppdataFileDao = appdataFileDao()

    /**
     * Rows of appdata_files: insert replaces the row of the same path.
     */
    class AppdataFileDao(private val queries: ItemStore) {
        fun insert(filePath: String, expirationGmt: String) {
            queries.updateEntry(filePath, expirationGmt)
        }

        // executeAsList runs the query at once and returns every row.
        fun getAll(): List<AppdataFile> = queries.getAllEntries().executeAsList()
    }

    companion object {
        @JvmStatic
        val Schema: SqlDriver.Schema
            get() = Database.Schema

        /**
         * This class keeps no instance of its own and returns what DatabaseProvider.getDatabase()
         * gives.
         */
        @JvmStatic
        fun getInstance(): AppDatabase = DatabaseProvider.getDatabase()
    }
}
