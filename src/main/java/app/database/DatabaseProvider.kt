package app.database

import app.database.AppDatabase

object DatabaseProvider {
    // Thread-safe lazy initialization (thread safety is guaranteed)
    private val lazyDatabase: AppDatabase by lazy {
        val builder = DatabaseBuilder()
        // The database opens on the first getDatabase call, not when the object loads.
        AppDatabase(builder.build(AppDatabase.Schema, "options.db"))
    }

    fun getDatabase(): AppDatabase = lazyDatabase
}
