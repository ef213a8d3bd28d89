package unnamed;

import com.prisania.sms.AppDatabase_Impl;

/**
 * The seen_msgs DAO: message ids already handled, with their last status, for the duplicate check.
 */
public final class SeenMsgDao {
    public final SyncSettings database;

    public SeenMsgDao(AppDatabase_Impl database) {
        this.database = database;
    }

    public boolean exists(String msgId) {
        return RoomTransactionHelper.perform(database, true, false, connection -> connection.queryLong(
                "SELECT COUNT(*) FROM seen_msgs WHERE msg_id = ?", msgId) > 0);
    }

    public void upsert(String msgId, String status, long at) {
        RoomTransactionHelper.perform(database, false, true, connection -> connection.insert(
                "INSERT OR REPLACE INTO seen_msgs (msg_id, status, updated_at) VALUES (?, ?, ?)",
                msgId, status, at));
    }

    /** The stored status, or null when the id is unknown. */
    public String getStatus(String msgId) {
        return RoomTransactionHelper.perform(database, true, false, connection -> {
            SqlStatement statement = connection.prepare(
                    "SELECT status FROM seen_msgs WHERE msg_id = ?", msgId);
            try {
                return statement.step() ? statement.getText(0) : null;
            } finally {
                statement.close();
            }
        });
    }
}
