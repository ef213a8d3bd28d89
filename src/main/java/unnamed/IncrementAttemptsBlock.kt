package unnamed

/** Counts one more send attempt for a row. */
class IncrementAttemptsBlock(private val id: Long) : (SqlConnection) -> Int {
    override fun invoke(connection: SqlConnection): Int =
        connection.execute("UPDATE sms_queue SET attempts = attempts + 1 WHERE id = ?", id)
}
