package unnamed

/** Counts the rows in sms_queue, due or not. */
class CountQueuedSmsBlock : (SqlConnection) -> Int {
    override fun invoke(connection: SqlConnection): Int =
        connection.queryLong("SELECT COUNT(*) FROM sms_queue").toInt()
}
