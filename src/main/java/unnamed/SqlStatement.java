package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The rows of one query, stepped one at a time; values are bound by type before it runs.
 */
public final class SqlStatement implements AutoCloseable {
    private final Cursor cursor;

    SqlStatement(SQLiteDatabase database, String sql, Object[] args) {
        cursor = database.rawQueryWithFactory((db, driver, table, query) -> {
            SqlConnection.bind(query, args);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null);
    }

    public boolean step() {
        return cursor.moveToNext();
    }

    public long getLong(int index) {
        return cursor.getLong(index);
    }

    public String getText(int index) {
        return cursor.getString(index);
    }

    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    public String getColumnName(int index) {
        return cursor.getColumnName(index);
    }

    @Override
    public void close() {
        cursor.close();
    }
}
