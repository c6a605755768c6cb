/*
 * Adapts an Android Cursor to the Cursor2 row interface, reading columns by index and mapping SQL
 * NULL to Kotlin null.
 */
package sqlite

import android.database.Cursor
import app.db.Cursor2

class CursorRowSource(private val cursor: Cursor) : Cursor2 {
    /**
     * Callers need a true result here before they read any column.
     */
    override fun next(): Boolean {
        return cursor.moveToNext()
    }

    override fun getString(index: Int): String? {
        return if (cursor.isNull(index)) null else cursor.getString(index)
    }

    override fun getLong(index: Int): Long? {
        return if (cursor.isNull(index)) null else cursor.getLong(index)
    }

    override fun close() {
        cursor.close()
    }
}
