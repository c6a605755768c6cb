package sql

/**
 * A compiled statement that returns no rows.
 */
interface SqlStatement : SqlProgram {
    fun execute()

    fun close()
}
