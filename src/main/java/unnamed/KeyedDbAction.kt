package unnamed

/** Takes a failed message out of sms_queue by its message id, so it is not retried. */
class KeyedDbAction(private val msgId: String, kind: Int) : (SqlConnection) -> Int {
    override fun invoke(connection: SqlConnection): Int =
        connection.execute("DELETE FROM sms_queue WHERE msg_id = ?", msgId)
}
