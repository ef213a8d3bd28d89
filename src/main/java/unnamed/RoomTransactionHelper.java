package unnamed;

import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function1;

/**
 * Runs database blocks on the database's connection, optionally inside a transaction, and closes
 * statements.
 */
public abstract class RoomTransactionHelper {
    public static <R> R perform(SyncSettings db, boolean readOnly, boolean inTransaction,
                                Function1<? super SqlConnection, ? extends R> block) {
        SqlConnection connection = db.getConnection();
        if (!inTransaction) {
            return block.invoke(connection);
        }
        SQLiteDatabase database = connection.database;
        // A read-only block does not need to lock out other readers.
        if (readOnly) {
            database.beginTransactionNonExclusive();
        } else {
            database.beginTransaction();
        }
        try {
            R result = block.invoke(connection);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /** Closes the statement; a failure while closing after an earlier one is added to it. */
    public static void closeFinally(SqlStatement statement, Throwable cause) {
        if (cause == null) {
            statement.close();
            return;
        }
        try {
            statement.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
