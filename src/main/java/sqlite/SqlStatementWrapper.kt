/*
 * Binds values straight onto a wrapped SqlStatement, turning null into bindNull. It passes execute
 * and close through, but query always throws.
 */
package sqlite

import sql.SqlStatement

class SqlStatementWrapper(private val statement: SqlStatement) : StatementBinder {
    override fun bindString(index: Int, value: String?) {
        if (value == null) {
            statement.bindNull(index)
        } else {
            statement.bindString(index, value)
        }
    }

    override fun bindLong(index: Int, value: Long?) {
        if (value == null) {
            statement.bindNull(index)
        } else {
            statement.bindLong(index, value)
        }
    }

    override fun close() {
        statement.close()
    }

    /**
     * The Nothing return type means callers get an exception and never a row source.
     */
    override fun query(): Nothing = throw UnsupportedOperationException()

    override fun execute() {
        statement.execute()
    }
}
