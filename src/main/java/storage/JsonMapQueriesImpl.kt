/*
 * Stores JSON strings keyed by id in the json_map table. updateEntry() inserts or replaces a row
 * and notifies listeners. get() returns a query that binds the id anew on each execution and maps
 * both columns into a JsonMap.
 */
package storage

import app.widget.store.EntryFinder
import app.widget.store.JsonMap
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class JsonMapQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), EntryFinder {
  public val queries: MutableList<Query<*>> = copyOnWriteList()

  public override fun updateEntry(id: String, json: String) {
    driver.execute(-818840608, """
    |INSERT OR REPLACE INTO json_map(
    |    id,
    |    json
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
      bindString(1, id)
      bindString(2, json)
    }
    // Listeners of database.jsonMapQueries re-run after the write.
    notifyQueries(-818840608, { database.jsonMapQueries.queries })
  }

  public override fun get(id: String): Query<JsonMap> = queryById(id) { id_, json ->
    JsonMap(id_, json)
  }

  /**
   * Being inner, it reaches the enclosing driver and registers in its queries list.
   */
  private inner class JsonMapByIdQuery<T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queries, mapper) {
    public override fun execute(): SqlCursor =
        driver.executeQuery(407682959, """SELECT * FROM json_map WHERE id = ?""", 1) {
      bindString(1, id)
    }

    public override fun toString(): String = "JsonMap.sq:get"
  }

  /**
   * Column 0 is the id and 1 the json; a null in either fails on !!.
   */
  public fun <T : Any> queryById(id: String, mapper: (String, String) -> T): Query<T> =
      JsonMapByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }
}
