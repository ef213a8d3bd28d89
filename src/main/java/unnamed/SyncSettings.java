package unnamed;

import android.content.Context;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the app database: builds its schema through the open delegate and opens its one
 * connection through the driver on first use.
 */
public abstract class SyncSettings {
    private DatabaseOpenHelper openHelper;
    private SqlConnection connection;
    TableInvalidationTracker invalidationTracker;

    public abstract OpenDelegate createOpenDelegate();

    public abstract TableInvalidationTracker createInvalidationTracker();

    public abstract List getAutoMigrations(LinkedHashMap specs);

    public abstract Set getRequiredAutoMigrationSpecs();

    public abstract Map getRequiredTypeConverters();

    public abstract void clearAllTables();

    void init(Context context, String name) {
        openHelper = new DatabaseOpenHelper(context, name, createOpenDelegate());
        invalidationTracker = createInvalidationTracker();
    }

    public final synchronized SqlConnection getConnection() {
        if (connection == null) {
            DatabaseDriver driver = new NotificationParams(openHelper);
            connection = (SqlConnection) driver.openDatabase(openHelper.getDatabaseName());
        }
        return connection;
    }

    public void assertNotMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may"
                    + " potentially lock the UI for a long period of time.");
        }
    }

    public void assertNotInTransaction() {
        if (getConnection().database.inTransaction()) {
            throw new IllegalStateException("Cannot run this inside an open transaction.");
        }
    }
}
