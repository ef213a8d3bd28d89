package unnamed;

import com.prisania.sms.AppDatabase_Impl;

import java.util.Collections;

/**
 * The app database's schema: creates its four tables, and on open checks that mobile_numbers
 * keeps each number once and that no table has foreign keys.
 */
public final class DatabaseOpenDelegate extends OpenDelegate {
    private static final String[] TABLES = {"mobile_numbers", "sms_queue", "outbox", "seen_msgs"};

    public DatabaseOpenDelegate(AppDatabase_Impl database) {
        super(1);
    }

    @Override
    public void createAllTables(SqlConnection connection) {
        connection.database.execSQL("CREATE TABLE IF NOT EXISTS `mobile_numbers` (`id` INTEGER PRIMARY KEY"
                + " AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL UNIQUE)");
        connection.database.execSQL("CREATE TABLE IF NOT EXISTS `sms_queue` (`id` INTEGER PRIMARY KEY"
                + " AUTOINCREMENT NOT NULL, `msg_id` TEXT, `mobile` TEXT NOT NULL, `message` TEXT NOT NULL,"
                + " `subscription_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `attempts` INTEGER"
                + " NOT NULL, `state` TEXT NOT NULL, `state_changed_at` INTEGER NOT NULL,"
                + " `next_attempt_at` INTEGER NOT NULL)");
        connection.database.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY"
                + " AUTOINCREMENT NOT NULL, `msg_id` TEXT, `body` TEXT NOT NULL, `created_at` INTEGER NOT NULL)");
        connection.database.execSQL("CREATE TABLE IF NOT EXISTS `seen_msgs` (`msg_id` TEXT PRIMARY KEY"
                + " NOT NULL, `status` TEXT, `updated_at` INTEGER NOT NULL)");
        Logger2.debugDatabase("SCHEMA", "Created " + TABLES.length + " tables");
    }

    @Override
    public void onOpen(SqlConnection connection) {
        for (String table : TABLES) {
            SqlStatement keys = connection.prepare("PRAGMA foreign_key_list(`" + table + "`)");
            try {
                if (!SmsGatewayUtils.readForeignKeys(keys).isEmpty()) {
                    throw new IllegalStateException("Unexpected foreign keys in " + table);
                }
            } finally {
                keys.close();
            }
        }
        boolean numberUnique = false;
        SqlStatement indexes = connection.prepare("PRAGMA index_list(`mobile_numbers`)");
        try {
            while (indexes.step()) {
                IndexInfo info = SmsGatewayUtils.readIndexInfo(connection,
                        indexes.getText(MiscUtils.columnIndexOf(indexes, "name")),
                        indexes.getLong(MiscUtils.columnIndexOf(indexes, "unique")) == 1L);
                if (info != null && info.unique
                        && info.columns.equals(Collections.singletonList("number"))) {
                    numberUnique = true;
                }
            }
        } finally {
            indexes.close();
        }
        if (!numberUnique) {
            throw new IllegalStateException("mobile_numbers has no unique index on number");
        }
    }
}
