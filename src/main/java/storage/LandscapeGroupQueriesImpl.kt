/*
 * Keeps landscape group records in the landscape_group table. getRecords() returns a query of all
 * rows sorted by id, mapped into LandscapeGroup. addRecord() inserts or replaces a row and flush()
 * deletes every row. Both notify the queries registered with database.landscapeGroupQueries so
 * they re-run.
 */
package storage

import app.widget.store.LandscapeGroup
import app.widget.store.RecordSink
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LandscapeGroupQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), RecordSink {
  public val queries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position: id, group id, showcase id, server json, local json; any null
   * fails on !!.
   */
  public fun <T : Any> mapQuery(mapper: (Long, Long, Long, String, String) -> T): Query<T> =
      Query(-214216744, queries, driver, "LandscapeGroup.sq", "getAll", """
  |SELECT * FROM landscape_group ORDER BY id
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  })

  public override fun getRecords(): Query<LandscapeGroup> {
      return mapQuery {
        id, groupId, showcaseId, server_json, local_json ->
        LandscapeGroup(id,
            groupId,
            showcaseId, server_json, local_json)
      }
    }

  public override fun flush() {
    driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
    notifyQueries(-49389719, { database.landscapeGroupQueries.queries })
  }

  public override fun addRecord(
    groupId: Long,
    showcaseId: Long,
    server_json: String,
    local_json: String
  ) {
    // The id column is not bound here, so its value comes from the table itself.
    driver.execute(-148641754, """
    |INSERT OR REPLACE INTO landscape_group(
    |    group_id,
    |    showcase_id,
    |    server_json,
    |    local_json
    |) VALUES(
    |    ?,?,?,?
    |)
    """.trimMargin(), 4) {
      // Binding indexes start at 1 and follow the column list order.
      bindLong(1, groupId)
      bindLong(2, showcaseId)
      bindString(3, server_json)
      bindString(4, local_json)
    }
    notifyQueries(-148641754, { database.landscapeGroupQueries.queries })
  }
}
