package sql

/**
 * A query's text and the bindings that go with it; bindParameters is called with the compiled
 * program each time the query runs.
 */
interface SqlQuery {
    val sql: String

    fun bindParameters(statement: SqlProgram)
}
