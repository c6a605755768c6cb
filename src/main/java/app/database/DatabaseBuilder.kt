package app.database

import app.config2.AppContextHolder
import storage.Database
import sqlite.SqliteDriver

class DatabaseBuilder {
    fun build(schema: Database.Schema, dbName: String): Database {
        // AppContextHolder must hold a context before the first build call.
        return SqliteDriver(schema, AppContextHolder.getContext(), dbName)
    }
}
