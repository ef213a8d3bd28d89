/*
 * Reads the sms_queue rows whose next_attempt_at is at or before now into QueuedSms objects,
 * ordered by timestamp with id breaking ties.
 */
package unnamed

import com.prisania.sms.QueuedSms

/** Loads the sms_queue rows due at [now], oldest first. */
class LoadQueuedSmsBlock(private val now: Long) : (SqlConnection) -> List<QueuedSms> {
    override fun invoke(connection: SqlConnection): List<QueuedSms> {
        val rows = ArrayList<QueuedSms>()
        // use closes the statement even when reading a row throws.
        connection.prepare(
            "SELECT id, msg_id, mobile, message, subscription_id, timestamp, attempts, state," +
                " state_changed_at, next_attempt_at FROM sms_queue WHERE next_attempt_at <= ?" +
                " ORDER BY timestamp, id", now
        ).use {
            // step() moves to the next row until it returns false; columns are read by position,
            // matching the order of the SELECT list.
            while (it.step()) {
                // subscription_id and attempts are read as long and narrowed to Int.
                rows += QueuedSms(
                    id = it.getLong(0),
                    msgId = it.getText(1),
                    mobile = it.getText(2),
                    message = it.getText(3),
                    subscriptionId = it.getLong(4).toInt(),
                    timestamp = it.getLong(5),
                    attempts = it.getLong(6).toInt(),
                    state = it.getText(7),
                    stateChangedAt = it.getLong(8),
                    nextAttemptAt = it.getLong(9)
                )
            }
        }
        // An empty list when no row is due.
        return rows
    }
}
