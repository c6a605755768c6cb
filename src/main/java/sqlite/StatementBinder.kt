package sqlite

import app.db.Binder
import app.db.Cursor2

/**
 * A statement being prepared: values are bound by 1-based index, then it is executed (no rows) or
 * queried (rows).
 */
interface StatementBinder : Binder {
    override fun bindString(index: Int, value: String?)

    override fun bindLong(index: Int, value: Long?)

    fun close()

    fun execute()

    fun query(): Cursor2
}
