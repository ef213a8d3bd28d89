/*
 * Wraps the outbox table. Each method runs one SQL statement through
 * RoomTransactionHelper.perform: the insert and delete run inside a transaction, and the reads run
 * without one. Reports are stamped with the current time when inserted and are read back in
 * created_at order, then id order.
 */
package unnamed;

import com.prisania.sms.AppDatabase_Impl;

import java.util.LinkedHashMap;

/**
 * The outbox DAO: status reports waiting for upload, oldest first.
 */
public final class OutboxDao {
    public final SyncSettings database;

    public OutboxDao(AppDatabase_Impl database) {
        this.database = database;
    }

    public long insert(String msgId, String body) {
        // Returns the new row id from connection.insert; created_at comes from the wall clock at
        // insert time.
        return RoomTransactionHelper.perform(database, false, true, connection -> connection.insert(
                "INSERT INTO outbox (msg_id, body, created_at) VALUES (?, ?, ?)",
                msgId, body, System.currentTimeMillis()));
    }

    /** Row id to body, oldest first. */
    public LinkedHashMap<Long, String> loadOldest(int limit) {
        return RoomTransactionHelper.perform(database, true, false, connection -> {
            LinkedHashMap<Long, String> rows = new LinkedHashMap<>();
            // id breaks ties between reports with the same created_at millisecond, so repeated
            // reads return them in the same order.
            SqlStatement statement = connection.prepare(
                    "SELECT id, body FROM outbox ORDER BY created_at, id LIMIT ?", limit);
            // The statement is closed even when a step or a column read throws.
            try {
                while (statement.step()) {
                    rows.put(statement.getLong(0), statement.getText(1));
                }
            } finally {
                statement.close();
            }
            return rows;
        });
    }

    public int delete(long id) {
        return RoomTransactionHelper.perform(database, false, true,
                connection -> connection.execute("DELETE FROM outbox WHERE id = ?", id));
    }

    public int count() {
        return RoomTransactionHelper.perform(database, true, false,
                connection -> (int) connection.queryLong("SELECT COUNT(*) FROM outbox"));
    }
}
