/*
 * Creates a SqlDriver for the given schema and database name using the application context.
 */
package app.database

import app.config2.AppContextHolder
import com.squareup.sqldelight.db.SqlDriver
import sqlite.SqliteDriver

class DatabaseBuilder {
    fun build(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return SqliteDriver(schema, AppContextHolder.getContext(), dbName)
    }
}
