package unnamed

/** Moves a row to "sending" at [now]; answers 0 when it was gone or already sending. */
class ClaimForSendingBlock(private val now: Long, private val id: Long) : (SqlConnection) -> Int {
    override fun invoke(connection: SqlConnection): Int = connection.execute(
        "UPDATE sms_queue SET state = ?, state_changed_at = ? WHERE id = ? AND state != ?",
        "sending", now, id, "sending"
    )
}
