/*
 * Holds a query whose parameter bindings wait until later. Each bind call stores one closure per
 * parameter index, and bindParameters replays those closures onto a SqlProgram it is given.
 * Rebinding an index replaces its closure but keeps that index's first position in the
 * LinkedHashMap, so replay follows first-bind order. Only query() is backed by the database, and
 * execute() throws.
 */
package sqlite

import sql.SqlDatabase
import sql.SqlProgram
import sql.SqlQuery

class SqlStatementImpl(override val sql: String, private val database: SqlDatabase, valueCount: Int) : SqlQuery, StatementBinder {
    // Bindings are recorded per index and applied when the query runs
    private val parameterBinders: MutableMap<Int, (SqlProgram) -> Unit> = LinkedHashMap<Int, (SqlProgram) -> Unit>()

    override fun bindParameters(statement: SqlProgram) {
        for (parameterBinder in parameterBinders.values) {
            parameterBinder(statement)
        }
    }

    /**
     * Captures index and value now; a null value becomes bindNull only when the closure is
     * replayed.
     */
    override fun bindString(index: Int, value: String?) {
        parameterBinders[index] = { statement ->
            if (value == null) {
                statement.bindNull(index)
            } else {
                statement.bindString(index, value)
            }
        }
    }

    override fun bindLong(index: Int, value: Long?) {
        parameterBinders[index] = { statement ->
            if (value == null) {
                statement.bindNull(index)
            } else {
                statement.bindLong(index, value)
            }
        }
    }

    override fun close() {

    }

    override fun execute() {
        throw UnsupportedOperationException()
    }

    /**
     * Passes this statement, with its SQL and recorded bindings, to the database and wraps the
     * Cursor it returns.
     */
    override fun query(): CursorRowSource {
        return CursorRowSource(database.query(this))
    }

    override fun toString(): String {
        return sql
    }
}
