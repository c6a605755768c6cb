/*
 * Puts the query classes of the four app tables on one driver and one transacter, and holds the
 * schema that the driver's open helper uses. Each query class is given this Database; the location
 * queries use it to reach their own list of live queries when they notify after a write.
 */
package storage

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The app's tables and their queries, all on one driver.
 */
internal class Database(driver: SqlDriver) : TransacterImpl(driver) {
  val appdataFilesQueries: AppdataFilesQueriesImpl = AppdataFilesQueriesImpl(this, driver)

  val jsonMapQueries: JsonMapQueriesImpl = JsonMapQueriesImpl(this, driver)

  val landscapeGroupQueries: LandscapeGroupQueriesImpl = LandscapeGroupQueriesImpl(this, driver)

  val locationQueries: LocationQueriesImpl = LocationQueriesImpl(this, driver)

  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    // Runs once, for a new file: each table is made by its own statement, with no parameters.
    override fun create(driver: SqlDriver) {
      driver.execute(null, """
          |CREATE TABLE appdata_files (
          |    file_path TEXT NOT NULL PRIMARY KEY,
          |    expiration_gmt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE json_map (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE landscape_group (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    group_id INTEGER NOT NULL,
          |    showcase_id INTEGER NOT NULL,
          |    server_json TEXT NOT NULL,
          |    local_json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE location (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
    }

    // No steps run here, so an existing file keeps its tables as they are.
    override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
    }
  }
}
