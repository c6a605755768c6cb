/*
 * Creates the landscape table and reads and writes its rows through the driver. insert adds the
 * row of an id or wholly replaces it, remove deletes it, and getHistory gives a query over every
 * row. Both writes then notify the queries held in the shared queries list, so a getHistory query
 * with listeners hears of each change. createTable has to run before the other methods, as
 * ModelDatabase's init does.
 */
package database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import store.HistoryRecord

/**
 * Queries of the landscape table: one row per landscape id (see HistoryRecord for the columns, in
 * the order insert takes them).
 */
class LandscapeQueriesImpl(private val driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Live queries of this table. A query built by getHistory joins this list while it has
     * listeners, and notifyQueries walks it after each write. Copy-on-write lets listeners come
     * and go during such a walk.
     */
    val queries: MutableList<Query<*>> = copyOnWriteList()

    fun createTable() {
        // IF NOT EXISTS makes a second call do nothing. The null identifier keeps this one-off
        // statement out of the driver's statement cache.
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS landscape (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    is_new INTEGER NOT NULL,
            |    is_notified INTEGER NOT NULL,
            |    like_status INTEGER NOT NULL,
            |    is_redownload_pending INTEGER NOT NULL,
            |    timestamp INTEGER,
            |    orientation_info1_json TEXT,
            |    orientation_info2_json TEXT,
            |    files_expiration_gmt INTEGER NOT NULL,
            |    trial_days_counter INTEGER NOT NULL,
            |    reserved INTEGER NOT NULL,
            |    trial_timestamp INTEGER NOT NULL,
            |    server_info_json TEXT,
            |    views_json TEXT,
            |    custom_json TEXT,
            |    rewarded_trial INTEGER NOT NULL,
            |    open_counter INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
    }

    /**
     * Every column is passed because INSERT OR REPLACE swaps the whole row of an existing id. To
     * raise openCounter from 4 to 5, pass the row's other current values unchanged, with 5. Null
     * arguments are bound as SQL NULL, and only the nullable columns take them.
     */
    fun insert(
        id: String,
        isNew: Long,
        isNotified: Long,
        likeStatus: Long,
        isRedownloadPending: Long,
        timestamp: Long?,
        orientationInfo1Json: String?,
        orientationInfo2Json: String?,
        filesExpirationGmt: Long,
        trialDaysCounter: Long,
        reserved: Long,
        trialTimestamp: Long,
        serverInfoJson: String?,
        viewsJson: String?,
        customJson: String?,
        rewardedTrial: Long,
        openCounter: Long
    ) {
        driver.execute(1850120011, """
            |INSERT OR REPLACE INTO landscape(id, is_new, is_notified, like_status, is_redownload_pending,
            |    timestamp, orientation_info1_json, orientation_info2_json, files_expiration_gmt,
            |    trial_days_counter, reserved, trial_timestamp, server_info_json, views_json, custom_json,
            |    rewarded_trial, open_counter)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 17) {
            bindString(1, id)
            bindLong(2, isNew)
            bindLong(3, isNotified)
            bindLong(4, likeStatus)
            bindLong(5, isRedownloadPending)
            bindLong(6, timestamp)
            bindString(7, orientationInfo1Json)
            bindString(8, orientationInfo2Json)
            bindLong(9, filesExpirationGmt)
            bindLong(10, trialDaysCounter)
            bindLong(11, reserved)
            bindLong(12, trialTimestamp)
            bindString(13, serverInfoJson)
            bindString(14, viewsJson)
            bindString(15, customJson)
            bindLong(16, rewardedTrial)
            bindLong(17, openCounter)
        }
        // Runs after the write. Inside a transaction the library holds this notice until commit,
        // so listeners hear of the change only once it is committed.
        notifyQueries(1850120011) { queries }
    }

    /**
     * Deleting an id that has no row changes nothing, yet listeners are still notified.
     */
    fun remove(id: String) {
        driver.execute(1850120012, "DELETE FROM landscape WHERE id = ?", 1) {
            bindString(1, id)
        }
        notifyQueries(1850120012) { queries }
    }

    /**
     * SELECT * returns the columns in table order, and cursor indexes 0 to 16 follow that order.
     * !! is applied only to the NOT NULL columns. Rows come in no defined order, and the query
     * runs only when it is executed.
     */
    fun getHistory(): Query<HistoryRecord> =
        Query(1850120013, queries, driver, "Landscape.sq", "getAll", "SELECT * FROM landscape") { cursor ->
            HistoryRecord(
                cursor.getString(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getLong(8)!!,
                cursor.getLong(9)!!,
                cursor.getLong(10)!!,
                cursor.getLong(11)!!,
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getLong(15)!!,
                cursor.getLong(16)!!
            )
        }
}
