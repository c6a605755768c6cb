package database

import app.database.DatabaseProvider
import app.widget.store.RecordSink
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The model's tables in the app's database ("options.db"): showcase groups, the showcase row and
 * the landscape table. All share the app database's driver, so one transaction covers them all.
 */
object AppHolder {

    private val db: ModelDatabase by lazy {
        ModelDatabase(DatabaseProvider.getDatabase().sqlDriver)
    }

    @JvmStatic
    fun getDatabase(): ModelDatabase = db

    class ModelDatabase(driver: SqlDriver) : TransacterImpl(driver) {
        private val groups: RecordSink = DatabaseProvider.getDatabase().landscapeGroupQueries
        private val showcase = ShowcaseQueriesImpl(driver)
        private val landscapes = LandscapeQueriesImpl(driver)

        init {
            // The app database's schema has no showcase and landscape tables; they are made here
            // on first use.
            showcase.createTable()
            landscapes.createTable()
        }

        fun landscapeGroupDao(): RecordSink = groups

        fun locationRecordDao(): ShowcaseQueriesImpl = showcase

        fun historyLog(): LandscapeQueriesImpl = landscapes
    }
}
