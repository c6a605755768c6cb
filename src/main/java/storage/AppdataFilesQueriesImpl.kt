/*
 * Reads and writes the appdata_files table of file paths with expiry strings through a SqlDriver,
 * and tells registered queries to refresh after each write.
 */
package storage

import app.widget.store.AppdataFile
import app.widget.store.ItemStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Хранилище записей с путями к файлам данных
 */
internal class AppdataFilesQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), ItemStore {
  /**
   * Live queries register here; notifyQueries on a write makes them re-run.
   */
  public val queries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position: 0 is the path, 1 the expiry; a null column fails on !!.
   */
  public fun <T : Any> mapQuery(mapper: (String, String) -> T): Query<T> =
      Query(-1086636032, queries, driver, "AppdataFiles.sq", "getAll", """
  |SELECT *
  |FROM appdata_files
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  })

  public override fun getAllEntries(): Query<AppdataFile> {
      return mapQuery {
        file_path, expiration_gmt ->
        AppdataFile(file_path, expiration_gmt)
      }
    }

  public override fun updateEntry(file_path: String, expiration_gmt: String) {
    // A row colliding on a unique key is replaced instead of failing.
    driver.execute(-1021061042, """
    |INSERT OR REPLACE INTO appdata_files(
    |    file_path,
    |    expiration_gmt
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
      bindString(1, file_path)
      bindString(2, expiration_gmt)
    }
    notifyQueries(-1021061042, { database.appdataFilesQueries.queries })
  }
}
