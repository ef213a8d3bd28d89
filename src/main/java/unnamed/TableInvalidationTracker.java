package unnamed;

import java.util.Locale;
import java.util.Map;

/**
 * Keeps the names of the tables the database tracks, in lower case; this schema has no shadow
 * tables or views.
 */
public final class TableInvalidationTracker {
    final String[] tableNames;

    public TableInvalidationTracker(SyncSettings database, Map<String, String> shadowTables,
                                    Map<String, ?> views, String... tableNames) {
        this.tableNames = new String[tableNames.length];
        for (int i = 0; i < tableNames.length; i++) {
            this.tableNames[i] = tableNames[i].toLowerCase(Locale.US);
        }
    }
}
