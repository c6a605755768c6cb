package app.alarms

import android.database.Cursor

object CursorUtils {
    /** The column's text in the current row; null when the column is missing or null. */
    @JvmStatic
    fun getString(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getString(index)
    }
}
