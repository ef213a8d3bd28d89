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

    /** Records msgId as handled; false when it was recorded before. */
    public boolean markSeen(String msgId, long at) {
        return RoomTransactionHelper.perform(database, false, true, connection -> connection.insert(
                "INSERT OR IGNORE INTO seen_msgs (msg_id, updated_at) VALUES (?, ?)", msgId, at) != -1);
    }

    public void upsert(String msgId, String status, long at) {
        RoomTransactionHelper.perform(database, false, true, connection -> connection.insert(
                "INSERT OR REPLACE INTO seen_msgs (msg_id, status, updated_at) VALUES (?, ?, ?)",
                msgId, status, at));
    }
}
