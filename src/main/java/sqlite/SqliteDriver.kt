/*
 * Runs the SQL of the generated query classes on a platform SQLite database. A SQLiteOpenHelper
 * built from the schema opens the file lazily, on the first statement, and calls schema.create or
 * schema.migrate with a driver bound to the database it hands in. Each execute call compiles,
 * binds, runs and closes its own statement. executeQuery binds through a statement object and
 * wraps its Cursor2 rows as a SqlCursor. Transactions form a chain for each thread, and only the
 * outermost one begins and ends a database transaction.
 */
package sqlite

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import android.database.sqlite.SQLiteStatement
import app.db.Cursor2
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.db.SqlPreparedStatement
import sql.SqlDatabase
import sql.SqlProgram
import sql.SqlQuery
import sql.SqlStatement

/**
 * SqlDriver over the platform SQLite database: the file is opened (and created or migrated with
 * schema) on first use. Transactions nest per thread; only the outermost one touches the database.
 */
class SqliteDriver private constructor(
    private val openHelper: SQLiteOpenHelper?,
    database: SQLiteDatabase?
) : SqlDriver {

    constructor(schema: SqlDriver.Schema, context: Context, name: String?) : this(
        object : SQLiteOpenHelper(context, name, null, schema.version) {
            override fun onCreate(db: SQLiteDatabase) {
                // Wraps the database the helper passes in rather than the helper itself, so the
                // schema's statements do not ask the helper for a database again while it is still
                // inside onCreate.
                schema.create(SqliteDriver(null, db))
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                schema.migrate(SqliteDriver(null, db), oldVersion, newVersion)
            }
        },
        null
    )

    /**
     * Holds the innermost open transaction of each thread; a thread sees only its own chain.
     */
    private val transactions = ThreadLocal<Transacter.Transaction>()

    /**
     * Opened on first access: it is the database given to the private constructor, or else the
     * helper's writable database, which creates or migrates the file as needed.
     */
    private val database: SqlDatabaseImpl by lazy {
        SqlDatabaseImpl(database ?: checkNotNull(openHelper).writableDatabase)
    }

    override fun newTransaction(): Transacter.Transaction {
        val enclosing = transactions.get()
        val transaction = Transaction(enclosing)
        transactions.set(transaction)
        // Only the outermost transaction starts one on the database: for A with a nested B,
        // beginTransactionNonExclusive runs once, when A is made.
        if (enclosing == null) {
            database.db.beginTransactionNonExclusive()
        }
        return transaction
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    private inner class Transaction(
        override val enclosingTransaction: Transacter.Transaction?
    ) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean) {
            // Ending a nested transaction only hands the thread back to its enclosing one. The
            // database commits or rolls back when the outermost one ends, and it is marked
            // successful only when that end passes true.
            if (enclosingTransaction == null) {
                if (successful) {
                    database.db.setTransactionSuccessful()
                }
                database.db.endTransaction()
            }
            transactions.set(enclosingTransaction)
        }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?
    ) {
        // The identifier is not used: the SQL is compiled again on each call, and the finally
        // block closes the statement even when binding or running throws.
        val statement = SqlStatementWrapper(database.compileStatement(sql))
        try {
            if (binders != null) {
                PreparedStatement(statement).binders()
            }
            statement.execute()
        } finally {
            statement.close()
        }
    }

    override fun executeQuery(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?
    ): SqlCursor {
        // Closing the returned cursor closes the underlying Cursor2 rows.
        val statement = SqlStatementImpl(sql, database, parameters)
        if (binders != null) {
            PreparedStatement(statement).binders()
        }
        return RowCursor(statement.query())
    }

    /**
     * With a helper, the helper closes the database; a driver made inside onCreate or onUpgrade
     * closes the database it was given.
     */
    override fun close() {
        if (openHelper != null) {
            openHelper.close()
        } else {
            database.db.close()
        }
    }

    /**
     * Binds through the statement; only text and integer columns are used by the app's tables.
     */
    private class PreparedStatement(private val binder: StatementBinder) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) {
            throw UnsupportedOperationException("blob parameters are not supported")
        }

        override fun bindLong(index: Int, long: Long?) {
            binder.bindLong(index, long)
        }

        override fun bindDouble(index: Int, double: Double?) {
            throw UnsupportedOperationException("real parameters are not supported")
        }

        override fun bindString(index: Int, string: String?) {
            binder.bindString(index, string)
        }
    }

    private class RowCursor(private val rows: Cursor2) : SqlCursor {
        override fun next(): Boolean = rows.next()

        override fun getString(index: Int): String? = rows.getString(index)

        override fun getLong(index: Int): Long? = rows.getLong(index)

        override fun getBytes(index: Int): ByteArray? {
            throw UnsupportedOperationException("blob columns are not supported")
        }

        override fun getDouble(index: Int): Double? {
            throw UnsupportedOperationException("real columns are not supported")
        }

        override fun close() {
            rows.close()
        }
    }

    private class SqlDatabaseImpl(val db: SQLiteDatabase) : SqlDatabase {
        override fun query(query: SqlQuery): Cursor {
            // The factory binds the query's parameters straight into the compiled SQLiteQuery
            // before it makes the cursor, so no selection arguments are passed.
            return db.rawQueryWithFactory({ _, masterQuery, editTable, sqLiteQuery ->
                query.bindParameters(Program(sqLiteQuery))
                SQLiteCursor(masterQuery, editTable, sqLiteQuery)
            }, query.sql, emptyArray(), "")
        }

        override fun compileStatement(sql: String): SqlStatement = Statement(db.compileStatement(sql))
    }

    private open class Program(private val program: SQLiteProgram) : SqlProgram {
        override fun bindNull(index: Int) = program.bindNull(index)

        override fun bindString(index: Int, value: String) = program.bindString(index, value)

        override fun bindLong(index: Int, value: Long) = program.bindLong(index, value)
    }

    /**
     * Binding goes through Program, while execute and close go to the same SQLiteStatement.
     */
    private class Statement(private val statement: SQLiteStatement) : Program(statement), SqlStatement {
        override fun execute() = statement.execute()

        override fun close() = statement.close()
    }
}
