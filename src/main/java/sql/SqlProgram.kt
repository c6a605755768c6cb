package sql

/**
 * A compiled SQL program whose "?" parameters (1-based) can be bound.
 */
interface SqlProgram {
    fun bindNull(index: Int)

    fun bindString(index: Int, value: String)

    fun bindLong(index: Int, value: Long)
}
