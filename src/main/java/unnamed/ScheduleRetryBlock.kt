package unnamed

/** Puts a row back to "queued", due again at [nextAttemptAt]. */
class ScheduleRetryBlock(private val nextAttemptAt: Long, private val id: Long) : (SqlConnection) -> Int {
    override fun invoke(connection: SqlConnection): Int = connection.execute(
        "UPDATE sms_queue SET state = ?, state_changed_at = ?, next_attempt_at = ? WHERE id = ?",
        "queued", System.currentTimeMillis(), nextAttemptAt, id
    )
}
