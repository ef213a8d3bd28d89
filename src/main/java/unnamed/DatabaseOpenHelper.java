package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database file and hands creation and opening to the open delegate. There are no
 * migrations, so a version change fails.
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper {
    private final OpenDelegate delegate;

    public DatabaseOpenHelper(Context context, String name, OpenDelegate delegate) {
        super(context, name, null, delegate.version);
        this.delegate = delegate;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        delegate.createAllTables(new SqlConnection(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion
                + " was required but not found.");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        delegate.onOpen(new SqlConnection(db));
    }
}
