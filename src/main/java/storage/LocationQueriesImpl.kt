/*
 * Reads and writes the location table, which holds one JSON text per id. Both readers share one
 * SELECT and one identifier and differ only in the record type they build from each row. Writes
 * replace or remove a row by id, then notify the live queries listed in this instance.
 */
package storage

import app.widget.store.EntryRegistry
import app.widget.store.LocationRegistry
import app.widget.store.StoreRecord
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Queries of the location table: one info JSON per location id.
 */
internal class LocationQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), EntryRegistry {
  /**
   * Live queries register here; the copy-on-write list lets notification iterate while queries are
   * added or removed.
   */
  public val queries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Both columns are NOT NULL, so the non-null assertions on getString hold for every row.
   */
  public fun <T : Any> mapQuery(mapper: (String, String) -> T): Query<T> =
      Query(-1503621027, queries, driver, "Location.sq", "selectAll", """
  |SELECT id, json
  |FROM location
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  })

  public override fun selectAll(): Query<StoreRecord> = mapQuery { id, json -> StoreRecord(id, json) }

  public override fun getEntries(): Query<LocationRegistry> = mapQuery { id, json -> LocationRegistry(id, json) }

  /**
   * Stores json under id, replacing what was there.
   */
  public override fun rename(id: String, json: String) {
    // The statement keys on the primary key id: writing the same id twice leaves one row holding
    // the latest json.
    driver.execute(-1503000211, """
    |INSERT OR REPLACE INTO location(
    |    id,
    |    json
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
      bindString(1, id)
      bindString(2, json)
    }
    notifyQueries(-1503000211, { database.locationQueries.queries })
  }

  public override fun delete(id: String) {
    // An id with no row deletes nothing, yet the queries are still notified.
    driver.execute(-1502999980, """DELETE FROM location WHERE id = ?""", 1) {
      bindString(1, id)
    }
    notifyQueries(-1502999980, { database.locationQueries.queries })
  }
}
