/*
 * Inserts and deletes sms_queue rows, each in one RoomTransactionHelper.perform call on the app
 * database with the same false, true flags.
 */
package unnamed;

import com.prisania.sms.AppDatabase_Impl;
import com.prisania.sms.QueuedSms;

/**
 * The sms_queue DAO: stores the messages that could not be sent; QueueDrainer reads and updates
 * them through the queue blocks.
 */
public final class MessageQueueDao {
    public final SyncSettings database;

    public MessageQueueDao(AppDatabase_Impl database) {
        this.database = database;
    }

    public long insert(QueuedSms row) {
        // Values bind in the order of the column list; id is not bound, and the long that
        // connection.insert gives back is returned.
        return RoomTransactionHelper.perform(database, false, true, connection -> connection.insert(
                "INSERT INTO sms_queue (msg_id, mobile, message, subscription_id, timestamp, attempts,"
                        + " state, state_changed_at, next_attempt_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                row.getMsgId(), row.getMobile(), row.getMessage(), row.getSubscriptionId(),
                row.getTimestamp(), row.getAttempts(), row.getState(), row.getStateChangedAt(),
                row.getNextAttemptAt()));
    }

    public int deleteById(long id) {
        // Removes the single row with this primary key, returning the count from execute.
        return RoomTransactionHelper.perform(database, false, true,
                connection -> connection.execute("DELETE FROM sms_queue WHERE id = ?", id));
    }
}
