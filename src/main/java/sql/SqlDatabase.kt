package sql

import android.database.Cursor

/**
 * An open database that runs queries with bound parameters and compiles statements.
 */
interface SqlDatabase {
    fun query(query: SqlQuery): Cursor

    fun compileStatement(sql: String): SqlStatement
}
