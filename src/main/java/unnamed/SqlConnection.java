package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

/**
 * The connection transaction blocks run on: queries, inserts and updates over one SQLiteDatabase,
 * each value bound as a parameter (null, String or a number).
 */
public final class SqlConnection implements DatabaseConnection {
    public final SQLiteDatabase database;

    public SqlConnection(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public SqlStatement prepare(String sql, Object... args) {
        return new SqlStatement(database, sql, args);
    }

    /** First column of the first row, as for COUNT or EXISTS queries. */
    public long queryLong(String sql, Object... args) {
        SqlStatement statement = prepare(sql, args);
        try {
            statement.step();
            return statement.getLong(0);
        } finally {
            statement.close();
        }
    }

    /** Row id of the new row, or -1 when nothing was inserted. */
    public long insert(String sql, Object... args) {
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            bind(statement, args);
            return statement.executeInsert();
        }
    }

    /** Number of rows changed. */
    public int execute(String sql, Object... args) {
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdateDelete();
        }
    }

    static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof String) {
                program.bindString(i + 1, (String) value);
            } else {
                program.bindLong(i + 1, ((Number) value).longValue());
            }
        }
    }
}
