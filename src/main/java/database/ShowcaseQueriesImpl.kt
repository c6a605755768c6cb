/*
 * Creates the showcase table, writes a row by id with track, reads all rows with getSnapshot and
 * empties the table with clear. The two writes notify the queries in the shared queries list, so a
 * snapshot query with listeners hears of each change. createTable must run first.
 */
package database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import store.ShowcaseEntity

/**
 * Queries of the showcase table; the writer keeps at most one row. The arguments of track are
 * the columns in order (id, timestamp, group count, 0, version check time, server JSON).
 */
class ShowcaseQueriesImpl(private val driver: SqlDriver) : TransacterImpl(driver) {
    val queries: MutableList<Query<*>> = copyOnWriteList()

    fun createTable() {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS showcase (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    timestamp TEXT NOT NULL,
            |    group_count INTEGER NOT NULL,
            |    reserved INTEGER NOT NULL,
            |    version_check_timestamp INTEGER NOT NULL,
            |    server_json TEXT
            |)
            """.trimMargin(), 0)
    }

    /**
     * INSERT OR REPLACE replaces the row whose id matches. A track call with a new id adds a
     * second row, and the table itself does not remove the old one.
     */
    fun track(
        id: Long,
        timestamp: String,
        groupCount: Long,
        reserved: Long,
        versionCheckTimestamp: Long,
        serverJson: String?
    ) {
        driver.execute(1850120001, """
            |INSERT OR REPLACE INTO showcase(id, timestamp, group_count, reserved, version_check_timestamp, server_json)
            |VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(), 6) {
            bindLong(1, id)
            bindString(2, timestamp)
            bindLong(3, groupCount)
            bindLong(4, reserved)
            bindLong(5, versionCheckTimestamp)
            bindString(6, serverJson)
        }
        notifyQueries(1850120001) { queries }
    }

    /**
     * The column list is spelled out, so cursor indexes 0 to 5 stay tied to it. Only server_json
     * may be null.
     */
    fun getSnapshot(): Query<ShowcaseEntity> =
        Query(1850120002, queries, driver, "Showcase.sq", "getAll", """
            |SELECT id, timestamp, group_count, reserved, version_check_timestamp, server_json
            |FROM showcase
            """.trimMargin()) { cursor ->
            ShowcaseEntity(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getString(5)
            )
        }

    /**
     * Empties the table and notifies listeners, so a snapshot query then reads no rows.
     */
    fun clear() {
        driver.execute(1850120003, "DELETE FROM showcase", 0)
        notifyQueries(1850120003) { queries }
    }
}
